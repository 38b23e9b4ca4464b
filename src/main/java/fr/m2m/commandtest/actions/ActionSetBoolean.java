/*
 * Set action carrying one Boolean, which can be given directly or parsed from text.
 */
package fr.m2m.commandtest.actions;

//I: ActionBaseSet
//-----------------------------------------------
public class ActionSetBoolean extends ActionBaseSet<Boolean> {

	public ActionSetBoolean(EActionType type, Boolean param) {
		super(type, param);
	}
	
	/**
	 * Boolean.parseBoolean gives true only for "true" in any letter case; any other text, or null,
	 * gives false.
	 */
	public ActionSetBoolean(EActionType type, String param) {
		this(type, Boolean.parseBoolean(param));
	}	
	
	@Override
	public Void getResult() {
		throw new UnsupportedOperationException();
	}

}
