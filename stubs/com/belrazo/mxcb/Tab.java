// Stand-in for the co-browse engine (com.belrazo.mxcb), a native SDK no registry serves.
// One browser tab of the shared session.
package com.belrazo.mxcb;

public class Tab {
    private final String id;
    private final String url;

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

    @Override
    public String toString() {
        return "Tab{" + id + ", " + url + '}';
    }
}
