/*
 * Loads one vCard from a path in the background and hands the parsed card, or null, to a callback
 * when done. With fromFile set, the file is read line by line through readLogicalLine, which
 * unfolds continuation lines. PHOTO lines are held aside so Ezvcard parses the rest, and the photo
 * is decoded from Base64 and attached afterwards. Otherwise the text is read whole and the card's
 * first embedded photo is handled in place. In both paths a photo wider or taller than 360 pixels
 * is scaled down and re-encoded before the card is returned.
 */
package app.media;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import com.belrazo.binder.ui.util.FileSizeFormatter;
import com.belrazo.util.Log;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.parameter.ImageType;
import ezvcard.property.Photo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;

import app.util.BitmapLoader;

import org.apache.commons.codec.binary.Base64;

public class ContactVCardLoader extends AsyncTask<String, Void, VCard> {
    private static String TAG = ContactVCardLoader.class.getName();
    private LoadCallback callback = null;
    private boolean fromFile = false;
    /**
     * Shared with readLogicalLine, which reads from it, so it must be opened before that method is
     * called.
     */
    private BufferedReader reader = null;
    /**
     * One-line lookahead for readLogicalLine: the last physical line read but not yet returned,
     * kept so that a following indented line can be joined onto it.
     */
    private String pendingLine;

    public interface LoadCallback {
        void onLoaded(VCard vCard);
    }

    public ContactVCardLoader(boolean fromFile, LoadCallback callback) {
        this.callback = callback;
        this.fromFile = fromFile;
    }

    /**
     * Returns null when the path is empty, the file can't be read or no card parses; only the
     * first card in the text is used.
     */
    @Override
    protected VCard doInBackground(String... params) {
        VCard vcard = null;
        String vcardFile = params[0];
        StringBuilder photoBuffer = null;
        if (vcardFile == null || vcardFile.isEmpty()) {
            Log.e(TAG, "Contact file path is empty.");
            return vcard;
        }

        String vcardContent = null;
        if (fromFile) {
            try {
                reader = new BufferedReader(new FileReader(vcardFile));
                StringBuilder builder = new StringBuilder();
                String tempLine = null;
                // Set by a line containing PHOTO; and cleared by the next line that has a colon
                // but no PHOTO; marker, so photo lines with no colon, such as a bare Base64 block,
                // stay in the photo buffer.
                boolean inPhotoLine = false;
                while ((tempLine = readLogicalLine()) != null) {
                    if (tempLine.contains("PHOTO;")) {
                        inPhotoLine = true;
                    } else if (tempLine.contains(":")) {
                        inPhotoLine = false;
                    }
                    if (!inPhotoLine) {
                        builder.append(tempLine + "\n");
                    } else {
                        if (photoBuffer == null) {
                            photoBuffer = new StringBuilder();
                        }
                        // Photo lines are joined with no separator so the encoded data stays one
                        // continuous string, and they never reach the text Ezvcard parses.
                        photoBuffer.append(tempLine);
                    }
                    // Stops after the first card's END line, so any further cards in the file are
                    // not read.
                    if (tempLine.contains("END:VCARD")) {
                        break;
                    }
                }
                reader.close();
                vcardContent = builder.toString();

            } catch (IOException e) {
                e.printStackTrace();
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (IOException ignored) {
                    }
                }
                return null;
            }
        } else {
            vcardContent = FileSizeFormatter.readTextFile(vcardFile);
        }
        if (vcardContent == null) {
            Log.e(TAG, "Can not get VCF file content.");
            return vcard;
        }
        // When fromFile is true the card parsed here has no PHOTO property, because those lines
        // were held back above.
        vcard = Ezvcard.parse(vcardContent).first();
        if (vcard == null) {
            Log.e(TAG, "VCard is null, can not parse VCF file content.");
            return vcard;
        }

        if (fromFile && photoBuffer != null) {
            // The encoding parameter is matched as a plain substring, so ENCODING=B also matches
            // text that contains ENCODING=BASE64.
            if (photoBuffer.toString().contains("ENCODING=BASE64") || photoBuffer.toString().contains("ENCODING=B") || photoBuffer.toString().contains("ENCODING=base64") || photoBuffer.toString().contains("ENCODING=b")) {
                // Decodes from the first colon on, which leaves out the property name and
                // parameters before it.
                byte[] imageBytes = Base64.decodeBase64(photoBuffer.substring(photoBuffer.indexOf(":"), photoBuffer.length()).getBytes());
                Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                // Example: a 1080 by 720 image is wider than 360, so it is scaled and re-encoded;
                // a 300 by 200 image keeps its decoded bytes unchanged.
                if (bitmap != null && (bitmap.getWidth() > 360 || bitmap.getHeight() > 360)) {
                    Bitmap outBitmap = BitmapLoader.scale(bitmap, 360, 360);
                    imageBytes = BitmapLoader.toByteArray(outBitmap);
                    if (outBitmap != null) {
                        outBitmap.recycle();
                    }
                }
                if (bitmap != null) {
                    bitmap.recycle();
                }
                // Added only when one of the ENCODING markers was found; without one, the card
                // comes back with no photo at all.
                vcard.addPhoto(new Photo(imageBytes, ImageType.JPEG));
            }
        } else {
            // Runs when the text was read whole, or when fromFile found no photo lines; only the
            // first photo is considered.
            List<Photo> photos = vcard.getPhotos();
            if (photos != null && !photos.isEmpty()) {
                Photo photo = photos.get(0);
                ImageType imageType = photo.getContentType();
                byte[] imageBytes = photo.getData();
                // A photo given by URL carries no data
                if (imageBytes != null) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                    if (bitmap != null && (bitmap.getWidth() > 360 || bitmap.getHeight() > 360)) {
                        Bitmap outBitmap = BitmapLoader.scale(bitmap, 360, 360);
                        // The rescaled bytes replace the photo's data while its original content
                        // type is kept.
                        photo.setData(BitmapLoader.toByteArray(outBitmap), imageType);
                        if (outBitmap != null) {
                            outBitmap.recycle();
                        }
                    }
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                }
            }
        }
        return vcard;
    }

    // Reads the next logical line, joining folded continuation lines.
    protected String readLogicalLine() throws IOException {
        // Example: for physical lines A, a space-led b, then C, the first call stores A as
        // pending, appends b to make Ab, meets C, stores C as pending and returns Ab; the next
        // call reaches end of input and returns C; a third returns null.
        StringBuilder result = null;
        while (true) {
            String line = reader.readLine();
            if (line == null) {
                if (result != null) return result.toString();
                if (pendingLine != null) {
                    String ret = pendingLine;
                    pendingLine = null;
                    return ret;
                }
                return null;
            }

            // An empty line ends the current logical line and flushes the pending one; runs of
            // empty lines are skipped.
            if (line.length() == 0) {

                if (result != null) return result.toString();
                if (pendingLine != null) {
                    String ret = pendingLine;
                    pendingLine = null;
                    return ret;
                }
                continue;
            }

            // Only the first space or tab is removed before joining, because vCard folding inserts
            // a single whitespace character.
            if (line.charAt(0) == ' ' || line.charAt(0) == '\t') {
                if (result != null) {
                    result.append(line.substring(1));
                } else {
                    result = new StringBuilder();
                    result.append(pendingLine);
                    pendingLine = null;
                    result.append(line.substring(1));
                }
                continue;
            }

            // A new unindented line completes the pending one, which is returned while the new
            // line waits for the next call.
            if (pendingLine != null) {
                String ret = pendingLine;
                pendingLine = line;
                return ret;
            }

            pendingLine = line;

            // A joined line is returned only once the next unindented line has been seen and saved
            // as pending.
            if (result != null) return result.toString();
        }
    }

    /**
     * Runs on the main thread after doInBackground and passes its result, null included, to the
     * callback if one was given.
     */
    @Override
    protected void onPostExecute(VCard vCard) {
        super.onPostExecute(vCard);
        if (callback != null) {
            callback.onLoaded(vCard);
        }
    }

}
