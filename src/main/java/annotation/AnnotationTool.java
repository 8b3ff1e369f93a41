/*
 * Holds one annotation tool entry: an integer type code from the constants PEN through
 * SELECT_TOOLS (0 to 10), a selected flag that the tools list flips per row, and an integer value
 * read and written through getValue and setValue.
 */
package annotation;

public class AnnotationTool {

    /**
     * Pen tool
     */
    public static final int PEN = 0;

    /**
     * Text tool
     */
    public static final int TEXT = 1;

    /**
     * Square tool
     */
    public static final int SQUARE = 2;

    /**
     * Arrow tool
     */
    public static final int ARROW = 3;

    /**
     * Eraser tool
     */
    public static final int ERASER = 4;

    /**
     * Highlight pen tool
     */
    public static final int HIGH_LIGHT_PEN = 5;


    /**
     * SPEECH BUBBLES
     * */
    public static final int SPEECH_BUBBLES = 6;


    /**
     * Image
     * */
    public static final int IMAGE = 7;

    /**
     * OVAL
     * */
    public static final int OVAL = 8;

    /**
     * LINE
     * */
    public static final int LINE = 9;

    /**
     * Select tools
     */
    public static final int SELECT_TOOLS = 10;

    /**
     * The constructor accepts any int, so a code outside 0 to 10 reaches the list row unchanged
     * and falls to its default case.
     */
    private int type;

    private boolean selected;

    /**
     * The constructor does not set it, so it stays 0 until setValue is called.
     */
    private int value;

    public AnnotationTool(int type, boolean selected) {
        this.type = type;
        this.selected = selected;
    }

    public int getType() {
        return type;
    }

    public int getValue() {
        return value;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setValue(int value) {
        this.value = value;
    }

}
