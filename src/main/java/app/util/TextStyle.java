package app.util;

/**
 * Style used to highlight parts of a text: bold, or on the branding colour as background.
 */
public enum TextStyle {
    NORMAL,
    BOLD,
    BRANDING_BACKGROUND
}
