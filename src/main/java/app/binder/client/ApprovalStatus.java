/*
 * Approval states with numeric codes; fromCode maps a code back and returns none for any code that
 * matches no state.
 */
package app.binder.client;

public enum ApprovalStatus {

	none(0), pending(10), approved(20), denied(30), blocked(40);

	int code;

	ApprovalStatus(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	public static ApprovalStatus fromCode(int code) {
		for (ApprovalStatus s : ApprovalStatus.values()) {
			if (s.getCode() == code) {
				return s;
			}
		}
		return none;
	}
}
