/*
 * Immutable base for protocol actions. It keeps the action type and request parameter given at
 * construction, and each subclass fixes the parameter and result types.
 */
package fr.m2m.commandtest.actions;

import fr.m2m.commandtest.interfaces.IAction;

//I: Base
//-----------------------------------------------
public abstract class ActionBase<Result, Param> implements IAction<Result, Param> {
	private final EActionType type;
	private final Param parameter;
	
	@Override
	final public EActionType getActionType() {
		return type;
	}
	
	
	public ActionBase(EActionType type, Param parameter) {
		this.type = type;
		this.parameter = parameter;
	}

	@Override
	public Param getParameter() {
		return parameter;
	}
}
