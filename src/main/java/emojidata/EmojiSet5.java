package emojidata;

import com.belrazo.binder.ui.emoji.Emojicon;

/**
 * Emoji set 5: symbols.
 */
public class EmojiSet5 {

    public static final Emojicon[] DATA = EmojiRange.of(new int[][]{{0x2600, 0x26FF}});
}
