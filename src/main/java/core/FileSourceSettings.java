package core;

import filesource.FileSourceHandler;

/**
 * The host app's file-source plug-in (AppContext.getConfig().getFileSourceSettings()); none unless a host app sets one.
 */
public class FileSourceSettings {
    private FileSourceHandler handler;

    public FileSourceHandler getHandler() {
        return handler;
    }

    public void setHandler(FileSourceHandler handler) {
        this.handler = handler;
    }
}
