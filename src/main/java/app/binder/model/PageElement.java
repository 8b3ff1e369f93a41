/*
 * Serializable holder for one element on a page: its page and element ids, an SVG tag string, an
 * int type, a client UUID and a temporary signee. Plain getters and setters carry these values and
 * perform no checks.
 */
package app.binder.model;

import java.io.Serializable;

import com.belrazo.binder.model.entity.SignatureRequest;

public class PageElement implements Serializable {
    private String pageId;
    private String elementId;
    private String svgTag;
    private int type;
    private SignatureRequest tempSignee;
    private String clientUuid;

    public String getClientUuid() {
        return clientUuid;
    }

    public String getElementId() {
        return elementId;
    }

    public String getPageId() {
        return pageId;
    }

    public String getSvgTag() {
        return svgTag;
    }

    public SignatureRequest getTempSignee() {
        return tempSignee;
    }

    public int getType() {
        return type;
    }

    public void setClientUuid(String clientUuid) {
        this.clientUuid = clientUuid;
    }

    public void setElementId(String elementId) {
        this.elementId = elementId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public void setSvgTag(String svgTag) {
        this.svgTag = svgTag;
    }

    public void setTempSignee(SignatureRequest tempSignee) {
        this.tempSignee = tempSignee;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Lists every field for logging. The element id and SVG tag are labelled element_id and
     * svg_tag, while the other fields keep their own names.
     */
    @Override
    public String toString() {
        return "PageElement{" +
                "pageId='" + pageId + '\'' +
                ", element_id='" + elementId + '\'' +
                ", svg_tag='" + svgTag + '\'' +
                ", type=" + type +
                ", tempSignee=" + tempSignee +
                ", clientUuid='" + clientUuid + '\'' +
                '}';
    }
}
