package emojidata;

import com.belrazo.binder.ui.emoji.Emojicon;

/**
 * Emoji set 1: people (faces and gestures).
 */
public class EmojiSet1 {

    public static final Emojicon[] DATA = EmojiRange.of(new int[][]{{0x1F600, 0x1F64F}});
}
