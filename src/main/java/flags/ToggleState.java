/*
 * Pairs a checked flag with a locked flag. Only the checked flag has a getter; subclasses and
 * same-package code read both fields directly.
 */
package flags;

public class ToggleState {
    protected boolean checked;
    protected boolean locked;


    public ToggleState(boolean checked, boolean locked){
        this.checked = checked;
        this.locked = locked;
    }

    public boolean getChecked() {
        return checked;
    }

}
