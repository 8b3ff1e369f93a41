package core;

import icons.MenuIconProvider;

/**
 * What the host app adds to the add-file pages: its menu entries (none by default).
 */
public interface PageView {

    MenuIconProvider getMenuIconProvider();
}
