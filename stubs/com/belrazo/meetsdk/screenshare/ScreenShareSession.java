// Stand-in for the audio/video meeting engine (com.belrazo.meetsdk), a native SDK no registry serves.
// The annotation session on a shared screen: it keeps the pen settings; with no engine nothing is drawn.
package com.belrazo.meetsdk.screenshare;

public class ScreenShareSession {
    private int color;
    private int strokeWidth;
    private Object brush;
    private boolean started;

    public void setColor(int color) {
        this.color = color;
    }

    /** The annotation tool (the app's toolbar tool). */
    public void setBrush(Object tool) {
        this.brush = tool;
    }

    public void setStrokeWidth(int width) {
        this.strokeWidth = width;
    }

    public void undo() {
    }

    public void redo() {
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }
}
