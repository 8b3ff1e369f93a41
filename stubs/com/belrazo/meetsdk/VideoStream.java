// Stand-in for the audio/video meeting engine's video stream type (engine can't be had): only the
// nested size the model's participant keeps as its role.
package com.belrazo.meetsdk;

public class VideoStream {

    public static class Size2 {
        public int width;
        public int height;
    }
}
