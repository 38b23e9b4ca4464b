/*
 * Runs a command server that answers each client request by printing the action and filling its
 * result. A send command reports whether its parameter is non-empty, an int get returns this
 * process's id, and a string get returns the system property named after the action type. main
 * reads a port, or a port range, from the arguments. After each client leaves it connects again,
 * and it stops once connect returns false.
 */
package fr.m2m.commandtest.example;

import fr.m2m.commandtest.actions.ActionGetInt;
import fr.m2m.commandtest.actions.ActionGetString;
import fr.m2m.commandtest.actions.ActionSendCommandGUI;
import fr.m2m.commandtest.actions.EnumActionErrCode;
import fr.m2m.commandtest.interfaces.IAction;
import fr.m2m.commandtest.interfaces.IProtocolCommandGuiServerEvents;
import fr.m2m.commandtest.protocol.server.ProtocolServer;

//I: Example of a host: serves one client at a time on the port, or port range, given as arguments
//-----------------------------------------------
public class ProtocolServerExample implements IProtocolCommandGuiServerEvents {

	public static void main(String[] args) throws InterruptedException {
		int portMin = Integer.parseInt(args[0]);
		// With one argument the range is that single port, so "5000" gives 5000 to 5000.
		int portMax = args.length > 1 ? Integer.parseInt(args[1]) : portMin;
		ProtocolServer server = new ProtocolServer(new ProtocolServerExample());
		// The finalizer accepts every client, so connect's result depends only on finding a port
		// and a client.
		while (server.connect(portMin, portMax, () -> true)) {
			//B: Wait for the client to go, then connect again for the next
			while (server.isConnected())
				Thread.sleep(100);
		}
	}

	@Override
	public void connexionClosedByClient() {
		System.out.println("Connection closed by client");
	}

	@Override
	public EnumActionErrCode processAction(IAction<?, ?> action) {
		System.out.println("Action " + action.getActionType() + " : " + action.getParameter());
		if (action instanceof ActionSendCommandGUI) {
			ActionSendCommandGUI send = (ActionSendCommandGUI) action;
			send.setResult(!send.getParameter().isEmpty());
		}
		else if (action instanceof ActionGetInt) {
			((ActionGetInt) action).setResult((int) ProcessHandle.current().pid());
		}
		else if (action instanceof ActionGetString) {
			((ActionGetString) action).setResult(System.getProperty(action.getActionType().GetCmdId(), ""));
		}
		// SUCCESS is returned for every action, including types that get no result here.
		return EnumActionErrCode.SUCCESS;
	}

}
