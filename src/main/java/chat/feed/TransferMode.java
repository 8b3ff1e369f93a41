/*
 * Names four modes: normal, download, playing and recording.
 */
package chat.feed;

public enum TransferMode {
    NORMAL,
    DOWNLOAD,
    PLAYING,
    RECORDING
}
