/*
 * Dumps the device log buffer to a file by running the logcat command and copying its standard
 * output into the stream. saveLogcat opens the file and hands the stream to writeLogcat, which
 * owns it from then on and closes it when done.
 */
package app.util;

import com.belrazo.util.IOUtilsCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Logcat Writer
 */
public class LogcatWriter {

    /**
     * Any existing file is overwritten, not appended; an IOException from the open or the copy
     * propagates to the caller.
     */
    public static void saveLogcat(File destinationFile) throws IOException {
        FileOutputStream fileOutputStream = new FileOutputStream(destinationFile, false);
        writeLogcat(fileOutputStream);
    }

    /**
     * The stream passed in is always closed here, even on failure, so callers must not write to it
     * afterwards.
     */
    private static void writeLogcat(OutputStream out) throws IOException {
        byte[] buffer = new byte[2048];
        InputStream in = null;
        // -d dumps the current buffer and exits instead of following it, -v time prefixes each
        // line with a timestamp, and *:D keeps debug level and above for every tag.
        String command = "logcat -d -v time *:D";
        try {
            Process process = Runtime.getRuntime().exec(command);
            in = process.getInputStream();
            // Copies in 2048-byte chunks until read returns -1 at the end of the process output.
            int bytes = in.read(buffer);
            while (bytes != -1) {
                out.write(buffer, 0, bytes);
                bytes = in.read(buffer);
            }
            out.flush();
        } finally {
            // Both streams are closed in finally, so a failed copy still releases the file handle.
            IOUtilsCompat.closeQuietly(in);
            IOUtilsCompat.closeQuietly(out);
        }
    }
}
