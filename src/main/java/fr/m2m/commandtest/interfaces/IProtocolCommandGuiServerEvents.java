/*
 * Callbacks the server makes into the host: one when the client closes the link, and one per
 * request action, which returns its outcome code.
 */
package fr.m2m.commandtest.interfaces;

import fr.m2m.commandtest.actions.EnumActionErrCode;

//I: Handed in by the host program
//-----------------------------------------------
public interface IProtocolCommandGuiServerEvents {

	void connexionClosedByClient();

	EnumActionErrCode processAction(IAction<?, ?> action);
}
