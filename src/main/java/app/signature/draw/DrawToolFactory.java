package app.signature.draw;

import app.editor.ElementType2;
import tools.SignTool;

/**
 * Makes the draw tool of an element type.
 */
public final class DrawToolFactory {

    private DrawToolFactory() {
    }

    /** Whether a tool draws elements of the type. */
    public static boolean canCreate(ElementType2 type) {
        switch (type) {
            case Select:
            case Points:
            case Highlight:
            case Line:
            case Rect:
            case Ellipse:
            case ArrowLine:
            case Text:
            case AudioBubble:
            case VoiceTag:
            case Sign:
            case Signature:
            case Image:
                return true;
            default:
                return false;
        }
    }

    public static DrawTool create(ElementType2 type) {
        switch (type) {
            case Select:
                return new MultiSelectTool();
            case Points:
            case Highlight:
                return new PenTool();
            case Line:
            case Rect:
            case Ellipse:
            case ArrowLine:
                return new ShapeTool(type);
            case Text:
                return new FreehandDrawTool();
            case AudioBubble:
            case VoiceTag:
                return new BubbleTool();
            case Sign:
                return new SignTool();
            case Signature:
                return new SignatureImageLoader();
            case Image:
                return new ImageTool();
            default:
                throw new IllegalArgumentException("No draw tool for " + type);
        }
    }
}
