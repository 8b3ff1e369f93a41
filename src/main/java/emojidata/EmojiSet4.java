package emojidata;

import com.belrazo.binder.ui.emoji.Emojicon;

/**
 * Emoji set 4: places (transport and map).
 */
public class EmojiSet4 {

    public static final Emojicon[] DATA = EmojiRange.of(new int[][]{{0x1F680, 0x1F6C5}});
}
