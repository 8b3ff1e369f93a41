package app.editor;

/**
 * The kinds of annotation elements on a page and the annotation tools that draw them (None = no
 * tool). The svg* kinds are elements read from the page's SVG that have no drawing tool.
 */
public enum ElementType2 {
    None,
    Select,
    Points,
    Line,
    ArrowLine,
    Rect,
    Ellipse,
    Highlight,
    Eraser,
    Text,
    Image,
    Signature,
    Sign,
    AudioBubble,
    VoiceTag,
    LaserPointer,
    UserPointer,
    svgImage,
    svgLine,
    svgText
}
