package com.belrazo.binder.ui.emoji;

import android.os.Parcel;
import android.os.Parcelable;

import emojidata.EmojiSet1;
import emojidata.EmojiSet2;
import emojidata.EmojiSet3;
import emojidata.EmojiSet4;
import emojidata.EmojiSet5;

/**
 * Parcelable wrapper around an emoji string. Equality and hashing use only the emoji string, so
 * type and character never affect them.
 */
public class Emojicon implements Parcelable {

    private int type;
    private char character;
    private String emoji;

    /**
     * Instantiates a new Emojicon from a parcel.
     */
    public Emojicon(Parcel in) {
        type = in.readInt();
        // The fields are read in the order writeToParcel writes them: int, int, string. Changing
        // one side without the other misreads the parcel. The char was written as an int and is
        // narrowed back here.
        character = (char) in.readInt();
        emoji = in.readString();
    }

    /**
     * Instantiates an empty Emojicon.
     */
    private Emojicon() {
    }
    
    /**
     * Instantiates a new Emojicon.
     *
     * @param emoji the emoji
     */
    public Emojicon(String emoji) {
        this.emoji = emoji; 
    }
    
    /**
     * Create a new instance using character.
     *
     * @param emoji the emoji character
     * @return the emojicon
     */
    public static Emojicon fromChar(char emoji) {
        Emojicon emojicon = new Emojicon();
        emojicon.emoji = Character.toString(emoji);
        return emojicon;
    }
    
    /**
     * Create a new instance using emoji String.
     *
     * @param emoji the emoji String
     * @return the emojicon
     */
    public static Emojicon fromString(String emoji) {
        Emojicon emojicon = new Emojicon();
        emojicon.emoji = emoji;
        return emojicon;
    }
    
    /**
     * Create a new instance using an integer codePoint.
     *
     * @param codePoint the codePoint
     * @return the emojicon
     */
    public static Emojicon fromCodePoint(int codePoint) {
        Emojicon emojicon = new Emojicon();
        emojicon.emoji = codePointToString(codePoint);
        return emojicon;
    }
    
    /**
     * Returns array of emojis with the desired type.
     *
     * @param emojiType emoji id
     * @return the emojis of given type
     */
    public static Emojicon[] getEmojiconsOfType(int emojiType) {
        // Only types 1 to 5 have data sets. Any other value throws IllegalArgumentException.
        switch(emojiType) {
            case 1: return EmojiSet1.DATA;
            case 2: return EmojiSet2.DATA;
            case 3: return EmojiSet3.DATA;
            case 4: return EmojiSet4.DATA;
            case 5: return EmojiSet5.DATA;
            default: throw new IllegalArgumentException("Invalid emojicon type: " + emojiType);
        }
    }
    
    /**
     * Converts integer codePoint to String and returns the String.
     *
     * @param codePoint the codePoint
     * @return emoji String
     */
    public static final String codePointToString(int codePoint) {
        String result;
        // A code point below 0x10000 fits in one char, for example 0x263A. Larger ones need a
        // surrogate pair, so 0x1F600 becomes a two-char string.
        if(Character.charCount(codePoint) == 1) {
            result = String.valueOf((char) codePoint);
        } else {
            result = new String(Character.toChars(codePoint));
        }
        
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeInt(character);
        dest.writeString(emoji);
    }

    public String getEmoji() {
        return emoji;
    }
    
    @Override
    public boolean equals(Object o) {
        // Compares emoji strings only. If this instance's emoji is null, this and hashCode throw
        // NullPointerException. Only the parcel constructor can leave it null, by reading a null
        // string.
        return o instanceof Emojicon && emoji.equals(((Emojicon) o).emoji);
    }

    @Override
    public int hashCode() {
        return emoji.hashCode();
    }

    public static final Parcelable.Creator<Emojicon> CREATOR = new Parcelable.Creator<Emojicon>() {
        @Override
        public Emojicon createFromParcel(Parcel source) {
            return new Emojicon(source);
        }

        @Override
        public Emojicon[] newArray(int size) {
            return new Emojicon[size];
        }
    };
}
