/*
 * Names three video window layouts, each paired with an integer from 0 to 2.
 */
package meeting;

public enum VideoWindowMode {
    kAVVideoWindowModeNormal(0),
    kAVVideoWindowModePresenting(1),
    kAVVideoWindowModeThumbs(2);
    private int value ;

    VideoWindowMode(int value) {
        this.value = value ;
    }
}
