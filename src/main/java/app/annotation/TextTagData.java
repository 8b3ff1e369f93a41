package app.annotation;

/**
 * Text style of a text annotation (a text box or the text of a tag bubble): what the text tool
 * draws with and what a text element reports as its style.
 */
public class TextTagData {

    public Integer fillColor;
    public Integer strokeColor;
    public float strokeWidth;
    public boolean bold;
    public boolean italic;
    public String fontFamily;
    public float fontSize;
    public String textAlign;
    public String text;
}
