package emojidata;

import com.belrazo.binder.ui.emoji.Emojicon;

/**
 * Builds an emoji set from ranges of Unicode code points.
 */
final class EmojiRange {

    private EmojiRange() {
    }

    static Emojicon[] of(int[][] ranges) {
        int count = 0;
        for (int[] r : ranges) {
            count += r[1] - r[0] + 1;
        }
        Emojicon[] data = new Emojicon[count];
        int i = 0;
        for (int[] r : ranges) {
            for (int cp = r[0]; cp <= r[1]; cp++) {
                data[i++] = Emojicon.fromCodePoint(cp);
            }
        }
        return data;
    }
}
