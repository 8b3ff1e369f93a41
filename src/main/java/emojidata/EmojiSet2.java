package emojidata;

import com.belrazo.binder.ui.emoji.Emojicon;

/**
 * Emoji set 2: nature (plants and animals).
 */
public class EmojiSet2 {

    public static final Emojicon[] DATA = EmojiRange.of(new int[][]{{0x1F330, 0x1F344}, {0x1F400, 0x1F43E}});
}
