/*
 * Get action whose String result the handler sets; the caller chooses the type.
 */
package fr.m2m.commandtest.actions;

public class ActionGetString extends ActionBaseGet<String> {

	public ActionGetString(EActionType type) {
		super(type);
	}

}
