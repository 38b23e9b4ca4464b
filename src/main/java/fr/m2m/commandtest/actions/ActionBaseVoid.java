/*
 * Base for actions with neither a parameter nor a result; the stored parameter is always null.
 */
package fr.m2m.commandtest.actions;

public abstract class ActionBaseVoid extends ActionBase<Void, Void> {

	public ActionBaseVoid(EActionType type) {
		super(type, null);
	}
	
	@Override
	public Void getResult() {
		throw new UnsupportedOperationException();
	}

}
