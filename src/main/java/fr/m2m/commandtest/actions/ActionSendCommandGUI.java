/*
 * Action carrying a command string; ProtocolServer answers its Boolean result as OK or KO.
 */
package fr.m2m.commandtest.actions;

public class ActionSendCommandGUI extends ActionBaseSend<Boolean, String> {

	public ActionSendCommandGUI(String cmd) {
		super(EActionType.SEND_COMMAND_GUI, cmd);
	}

}
