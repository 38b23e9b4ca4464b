/*
 * Base for actions that carry only a parameter and have no result value.
 */
package fr.m2m.commandtest.actions;

public abstract class ActionBaseSet<Param> extends ActionBase<Void, Param> {

	public ActionBaseSet(EActionType type, Param parameter) {
		super(type, parameter);
	}

}
