/*
 * Server contract: connect on one port or a range, check the link and drop it. The finalizer
 * decides whether a connected client is kept.
 */
package fr.m2m.commandtest.interfaces;

public interface IProtocolServer {

	//I: Accepts or refuses a client once connected
	//-----------------------------------------------
	interface IConnectionFinalizer {
		boolean run();
	}

	boolean isConnected();

	void disconnect();

	boolean connect(int port, IConnectionFinalizer connectionFinalizer);

	boolean connect(int intPortMin, int intPortMax, IConnectionFinalizer connectionFinalizer);
}
