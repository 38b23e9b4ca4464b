/*
 * Base for actions that carry no parameter; the result stays null until the host's handler calls
 * setResult.
 */
package fr.m2m.commandtest.actions;

//I: ActionBase, its result set by the host
//-----------------------------------------------
public abstract class ActionBaseGet<Result> extends ActionBase<Result, Void> {

	private Result result;

	public ActionBaseGet(EActionType type) {
		super(type, null);
	}

	@Override
	public Result getResult() {
		return result;
	}

	public void setResult(final Result result) {
		this.result = result;
	}

}
