/*
 * Told when a DownloadTask finishes, with the quality flag it ran with.
 */
package sharing;

interface DownloadCallback {
    void onFinished(boolean hq);
}
