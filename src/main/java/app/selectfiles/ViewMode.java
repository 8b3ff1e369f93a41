/*
 * Row layout modes; the adapter binds every row in LIST mode.
 */
package app.selectfiles;

public enum ViewMode {
    TILE,
    LIST
}
