package app.signing;

/**
 * The privileges of one board role (owner, editor, viewer) as the bit mask the server sends in
 * the user capabilities ("board_owner_privileges", ...).
 */
public class BoardPrivileges {
    private final long value;

    public BoardPrivileges(long value) {
        this.value = value;
    }

    public long getValue() {
        return value;
    }
}
