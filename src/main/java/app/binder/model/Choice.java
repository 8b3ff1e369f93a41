/*
 * Mutable bean for one selectable option: a code, a display label and an enabled flag, each with a
 * plain getter and setter.
 */
package app.binder.model;

public class Choice {
    private String code;
    private String label;
    private boolean enabled;

    public String getLabel() {
        return label;
    }

    public String getCode() {
        return code;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
