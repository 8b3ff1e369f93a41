package com.belrazo.binder.ui.annotation.model;

import android.graphics.Color;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a tag bubble (a labelled marker with a text and/or a voice clip) on a page shows: passed
 * between the bubble editor (as an Intent extra "BubbleTagData") and the page's draw layer.
 */
public class BubbleTagData implements Parcelable {

    public String label;
    public String text;
    public Integer fillColor;
    public Integer strokeColor;
    public float strokeWidth;
    public boolean bold;
    public boolean italic;
    public String fontFamily;
    public float fontSize;
    public String textAlign;
    public String audioPath;
    /** The text is placed above the marker (else centred on it). */
    public boolean textAbove;
    /** The bubble keeps the position it has (else it is placed at the touch point). */
    public boolean keepPosition;
    /** The marker icon drawn at the bubble's position. */
    public int iconResId;

    public BubbleTagData(boolean textAbove) {
        this.textAbove = textAbove;
    }

    /** Default text style: black text, no stroke, 16, centred. */
    public void init() {
        fillColor = Color.BLACK;
        strokeColor = Color.TRANSPARENT;
        strokeWidth = 0;
        bold = false;
        italic = false;
        fontSize = 16;
        textAlign = "center";
    }

    protected BubbleTagData(Parcel in) {
        label = in.readString();
        text = in.readString();
        fillColor = (Integer) in.readValue(Integer.class.getClassLoader());
        strokeColor = (Integer) in.readValue(Integer.class.getClassLoader());
        strokeWidth = in.readFloat();
        bold = in.readInt() != 0;
        italic = in.readInt() != 0;
        fontFamily = in.readString();
        fontSize = in.readFloat();
        textAlign = in.readString();
        audioPath = in.readString();
        textAbove = in.readInt() != 0;
        keepPosition = in.readInt() != 0;
        iconResId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(text);
        dest.writeValue(fillColor);
        dest.writeValue(strokeColor);
        dest.writeFloat(strokeWidth);
        dest.writeInt(bold ? 1 : 0);
        dest.writeInt(italic ? 1 : 0);
        dest.writeString(fontFamily);
        dest.writeFloat(fontSize);
        dest.writeString(textAlign);
        dest.writeString(audioPath);
        dest.writeInt(textAbove ? 1 : 0);
        dest.writeInt(keepPosition ? 1 : 0);
        dest.writeInt(iconResId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BubbleTagData> CREATOR = new Creator<BubbleTagData>() {
        @Override
        public BubbleTagData createFromParcel(Parcel in) {
            return new BubbleTagData(in);
        }

        @Override
        public BubbleTagData[] newArray(int size) {
            return new BubbleTagData[size];
        }
    };
}
