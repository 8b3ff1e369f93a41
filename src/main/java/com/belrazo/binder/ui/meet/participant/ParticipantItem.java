package com.belrazo.binder.ui.meet.participant;

/**
 * The shape of one group of ExpandableAdapter: whether it has a header row and a footer row, and
 * how many child rows it has.
 */
public class ParticipantItem {

    private final boolean header;
    private final boolean footer;
    private final int childCount;

    public ParticipantItem(boolean header, boolean footer, int childCount) {
        this.header = header;
        this.footer = footer;
        this.childCount = childCount;
    }

    public boolean hasHeader() {
        return header;
    }

    public boolean hasFooter() {
        return footer;
    }

    public int getChildCount() {
        return childCount;
    }
}
