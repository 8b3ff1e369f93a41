/*
 * Lets a channel-picking fragment be submitted and report its create-button state, selection and
 * loading to a listener.
 */
package com.belrazo.mepsdk.social;

public interface ChannelSelector {
    void submit();
    void setListener(ChannelListener l);

    interface ChannelListener {
        void setCreateEnabled(boolean enable);
        void onSelectionChanged(ItemAdapter.Item selected);
        void setLoading(boolean loading);
    }
}
