/*
 * Outcome codes a handler returns for an action, each with a number and a text; the tests expect
 * answers such as "KO 1 Bad request".
 */
package fr.m2m.commandtest.actions;

public enum EnumActionErrCode {
	SUCCESS(0, "Success"),
	BAD_REQUEST(1, "Bad request"),
	UNSUPPORTED(2, "Unsupported");

	private final int errCode;
	private final String description;

	EnumActionErrCode(int errCode, String description) {
		this.errCode = errCode;
		this.description = description;
	}

	public int getErrCode() {
		return errCode;
	}

	public String getDescription() {
		return description;
	}
}
