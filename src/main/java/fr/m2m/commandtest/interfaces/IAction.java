/*
 * Common view of an action: its type, the parameter taken from a request, and the result a handler
 * fills in. EActionType lists the request kinds.
 */
package fr.m2m.commandtest.interfaces;

public interface IAction<Result, Param> {

	//I: Action types, one per SDT command
	//-----------------------------------------------
	enum EActionType {
		PROTOCOL,
		SEND_COMMAND_GUI,
		SET_SIGNAL_FROZEN_MODE,
		SET_AUTO_CLOSE_ON_ERROR,
		GET_CAPTURE_PID,
		GET_CAPTURE_SOFTWARE_VERSION,
		GET_CAPTURE_SOFTWARE_DATE,
		GET_CAPTURE_PLATFORM_ID,
		GET_CAPTURE_HOME,
		GET_CAPTURE_RESULT_EXEC_FILE,
		GET_CAPTURE_RESULT_ERROR_FILE,
		DISCONNECT;

		// Command id carried by a request after REQ_
		public String GetCmdId() {
			// The id is the constant's name unchanged, so renaming a constant changes the id on
			// the wire and the example's property key.
			return name();
		}
	}

	EActionType getActionType();

	Param getParameter();

	Result getResult();
}
