/*
 * Adds a result slot to an action, so a handler can store an outcome after construction; getResult
 * returns null until setResult is called.
 */
package fr.m2m.commandtest.actions;

import fr.m2m.commandtest.interfaces.IActionSend;

public class ActionBaseSend<Result, Param> extends ActionBase<Result, Param> implements IActionSend<Result, Param> {

	private Result result;
	
	public ActionBaseSend(EActionType type, Param parameter) {
		super(type, parameter);
	}

	@Override
	public Result getResult() {
		return result;
	}
	
	public void setResult(final Result result) {
		this.result = result;
	}

}
