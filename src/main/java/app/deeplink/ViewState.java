/*
 * Holds three flags that combine into one activity check. A new instance is inactive until
 * setEnabled(true), because enabled starts false.
 */
package app.deeplink;

public final class ViewState {
    private boolean enabled = false;
    private boolean loading = false;
    private boolean interactive = true;

    public boolean isActive() {
        return enabled && !loading && interactive;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }
}
