// Stand-in for the co-browse engine (com.belrazo.mxcb), a native SDK no registry serves.
// One browser tab of the shared session.
package com.belrazo.mxcb;

public class Tab {
    private final String id;
    private final String url;
    private String title;
    private String subtitle;
    private String iconUrl;
    private boolean selected;
    private boolean hidden;

    public Tab(String id, String url) {
        this.id = id;
        this.url = url;
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    /** The page title; the url until the page reports one. */
    public String getTitle() {
        return title != null ? title : url;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle != null ? subtitle : url;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /** The page's icon (favicon) url; null when it has none. */
    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    @Override
    public String toString() {
        return "Tab{" + id + ", " + url + '}';
    }
}
