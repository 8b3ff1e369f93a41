package app.share;

/**
 * The screen a participant shares in a meet, as a share event reports it with the shared region.
 */
public class ScreenInfo {
}
