/*
 * Models an audio clip inside an SVG drawing and writes it out as a self-closing audio tag built
 * from its MIME type, level and file key. When a page context is set, load asks it to turn the
 * file key into a local path and then calls the callback with null on both success and error.
 * restoreState reports that key and path pair only when the file exists on disk. copyFrom copies
 * all four fields, while toSvgString writes every field except the local path.
 */
package app.svg;

import app.callback.Callback;
import app.editor.ElementType2;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class AudioElement extends SvgElement {

    private String mimeType;
    private String fileKey = null;
    /**
     * Written out as audio-level. It starts at 1.0 and no range is enforced here.
     */
    private float audioLevel = 1.0f;
    /**
     * Set by load or setLocalPath. toSvgString never writes it, so it only reaches restoreState
     * and callers of getLocalPath.
     */
    private String localPath = null;

    public AudioElement() {
        mimeType = "audio/3gpp";
    }

    /**
     * Turns the inherited attribute map into key="value" pairs. The first pair gets a leading
     * space and every pair gets a trailing one, so {id=a1} gives ' id="a1" '.
     */
    public String buildAttributes() {

        if (attributes == null || attributes.size() == 0) {
            return "";
        }

        // These removals change the stored map, not a copy. toSvgString writes type and xlink:href
        // itself from fields.
        attributes.remove("x");
        attributes.remove("y");
        attributes.remove("type");
        attributes.remove("xlink:href");

        // Checked again because the removals may have emptied the map.
        if (attributes.size() == 0) {
            return "";
        }

        Boolean isFirst = true;
        StringBuffer buf = new StringBuffer();

        for (Map.Entry<String, String> entry : attributes.entrySet()) {

            Object key = entry.getKey();
            String value = entry.getValue();

            if (isFirst) {

                isFirst = false;
                buf.append(String.format(Locale.US, " %s=\"%s\" ", key, value));

            } else {
                buf.append(String.format(Locale.US, "%s=\"%s\" ", key, value));
            }
        }
        return buf.toString();
    }

    /**
     * If the fetch fails, localPath keeps its old value and the caller is still told the load is
     * done. Without a page context, the callback is never called.
     */
    @Override
    public void load(final Callback<Void> callback) {
        if (pageContext != null) {
            pageContext.fetchUrl(getUniqueId(), fileKey, new Callback<String>() {
                @Override
                public void onCompleted(String value) {
                    localPath = value;
                    callback.onCompleted(null);
                }

                @Override
                public void onError(int code, String status) {
                    callback.onCompleted(null);
                }
            });
        }
    }

    /**
     * Clears both lists, then fills them with this element's single key and path. Returns true
     * only when both are set and the file exists. Null lists are left untouched and give false.
     */
    @Override
    public boolean restoreState(ArrayList<String> keys, ArrayList<String> paths) {

        if (keys == null || paths == null) {
            return false;
        }

        keys.clear();
        paths.clear();
        if (localPath != null && fileKey != null && new File(localPath).exists()) {
            keys.add(fileKey);
            paths.add(localPath);
            return true;
        }
        return false;
    }

    @Override
    public void copyFrom(SvgElement element) {
        super.copyFrom(element);

        if (element instanceof AudioElement) {
            AudioElement another = (AudioElement) element;
            this.mimeType = another.mimeType;
            this.fileKey = another.fileKey;
            this.audioLevel = another.audioLevel;
            this.localPath = another.localPath;
        }
    }

    /**
     * The id comes from the label only when no id attribute exists. With no label but a labelled
     * parent, playback is tied to the parent's click: a parent labelled tag1 gives
     * begin="tag1.click". A missing file key is written as an empty href.
     */
    @Override
    public String toSvgString() {

        StringBuffer buf = new StringBuffer();
        buf.append("<audio ");

        String attributes = buildAttributes();
        if (attributes.length() > 0) {
            buf.append(attributes);
        }

        if (getLabel() != null && getLabel().length() > 0 && !getAttributes().containsKey("id")) {
            buf.append(" id=\"").append(getLabel()).append("\" ");
        }

        if (getLabel() == null && getParent() != null && getParent().getLabel() != null) {
            buf.append("begin=\"").append(getParent().getLabel()).append(".click\" ");
        }

        buf.append("audio-level=\"").append(audioLevel).append("\" ");
        buf.append(String.format(Locale.US, "type=\"%s\" ", getMimeType()));
        buf.append(String.format(Locale.US, "xlink:href=\"%s\" ", getFileKey() != null ? getFileKey() : ""));
        buf.append(" />");

        return buf.toString();
    }

    public String getMimeType() {

        return mimeType;
    }

    public String getFileKey() {

        return fileKey;
    }

    public String getLocalPath() {

        return localPath;
    }

    public void setAudioLevel(float level) {

        audioLevel = level;
    }

    public void setMimeType(String type) {

        mimeType = type;
    }

    public void setFileKey(String key) {

        fileKey = key;
    }

    @Override
    public ElementType2 getKind() {
        return ElementType2.None;
    }

    public void setLocalPath(String filePath) {
        localPath = filePath;
    }

    @Override
    public SvgElement.ShapeType getElementType() {
        return SvgElement.ShapeType.svgAudio;
    }
}
