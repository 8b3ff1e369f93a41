package app.core;

import app.launcher.Launcher;

/**
 * What the host app configures for the add-file sheet: the launcher of its own actions (none by
 * default).
 */
public interface Config {

    Launcher getLauncher();
}
