/*
 * Get action whose Integer result the handler sets; the caller chooses the type.
 */
package fr.m2m.commandtest.actions;

public class ActionGetInt extends ActionBaseGet<Integer> {

	public ActionGetInt(EActionType type) {
		super(type);
	}

}
