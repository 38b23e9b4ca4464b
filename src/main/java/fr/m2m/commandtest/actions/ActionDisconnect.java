/*
 * Action of type DISCONNECT, built on ActionBaseVoid.
 */
package fr.m2m.commandtest.actions;

public class ActionDisconnect extends ActionBaseVoid {

	public ActionDisconnect() {
		super(EActionType.DISCONNECT);
	}

}
