/*
 * Supplies a chat screen's title and subtitle, busy and availability flags, and the styled text of
 * each decorated feed message.
 */
package com.belrazo.binder.ui.chat;

import android.content.Context;
import android.text.SpannableStringBuilder;

import chat.feed.DecoratedFeed;

import com.belrazo.binder.model.entity.BinderFeed;

public interface ChatTextProvider {
    String getSubtitle(BinderFeed feed);

    boolean isBusy();

    boolean isAvailable();

    SpannableStringBuilder formatMessage(Context context, DecoratedFeed decoratedFeed);

    String getTitle();
}
