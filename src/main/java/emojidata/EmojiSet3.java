package emojidata;

import com.belrazo.binder.ui.emoji.Emojicon;

/**
 * Emoji set 3: objects.
 */
public class EmojiSet3 {

    public static final Emojicon[] DATA = EmojiRange.of(new int[][]{{0x1F380, 0x1F3F0}, {0x1F4A0, 0x1F4FC}});
}
