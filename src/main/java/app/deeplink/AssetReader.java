/*
 * Reads a bundled asset as text by joining its lines with no separator, so a file holding "a",
 * newline, "b" comes back as "ab". Any failure to open or read the asset is printed and turned
 * into an empty string rather than thrown.
 */
package app.deeplink;

import android.content.Context;

import com.belrazo.util.IOUtilsCompat;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class AssetReader {

    public static String readAsset(Context context, String fileName) {
        InputStreamReader streamReader = null;
        BufferedReader reader = null;
        try {
            streamReader = new InputStreamReader(context.getResources().getAssets().open(fileName));
            reader = new BufferedReader(streamReader);
            StringBuffer sb = new StringBuffer();
            String line;
            // readLine strips each line terminator, which is why line breaks vanish from the
            // result.
            while ((line = reader.readLine()) != null) {
                sb.append(line);
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            // Closing the buffered reader also closes the reader it wraps, so the asset stream is
            // released on both success and failure.
            IOUtilsCompat.closeQuietly(streamReader);
            IOUtilsCompat.closeQuietly(reader);
        }
    }
}
