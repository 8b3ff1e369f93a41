package com.belrazo.binder.ui.widget;

import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A class that finds a given query in a string and automatically highlights all
 * instances of a query.
 */
public class SearchHighlighter {

    private TextView textView;
    private Spannable spannable;

    private int secondaryColor = Color.BLUE;
    private int tertiaryColor = Color.BLUE;
    private int quaternaryColor = Color.BLUE;

    private int quinaryColor = Color.BLUE;
    private int senaryColor = Color.BLUE;
    private int septenaryColor = Color.BLUE;

    private int foregroundColor = Color.WHITE;
    private int backgroundColor = Color.BLUE;

    private String unusedText = null;

    private boolean ignoreCase = false;
    private boolean underlined = false;
    private boolean italicized = false;
    private boolean boldEnabled = false;
    private boolean clickable = false;
    private boolean caseSensitive = false;

    private String query = null;

    /**
     * Finds the {@code query} String contained in the given string and stores
     * states highlights that can be applied later.
     *
     * @param text           The string to search in and highlight.
     * @param query          The query String to find in the text parameter and highlights
     * @param keepQueryTerms Whether to match only the whole query; if false, each
     *                       word of the query is highlighted as well
     * @return the highlight instance
     */
    public SearchHighlighter highlight(String text, String query, boolean keepQueryTerms) {
        this.query = query;

        this.spannable = new SpannableString(text);

        // query must not be null; isEmpty() is called on it directly.
        if(!this.query.isEmpty()) {
            String match = this.query.trim();
            Pattern n;
            Matcher m;

            // Pattern.quote makes regex metacharacters in the query match literally. The (?i) flag
            // makes matching case-insensitive whatever the boolean fields hold.
            String patternString = "(?i)" + Pattern.quote(match);

            n = Pattern.compile(patternString);
            m = n.matcher(text);
            while (m.find()) {
                int start = m.start();
                // This equals m.end(). For example, in "Hello world" the query "wor" gives start 6
                // and end 9.
                int end = start + m.group(0).length();

                spannable.setSpan(new ForegroundColorSpan(foregroundColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new BackgroundColorSpan(backgroundColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            // Each space-separated word is also highlighted on its own, so "red car" marks "red"
            // and "car" wherever they appear. Ranges already covered by the whole-query pass get a
            // second pair of spans.
            if (!keepQueryTerms) {
                String[] words = this.query.split(" ");
                for (String word : words) {
                    String wordRegEx = "(?i)" + Pattern.quote(word.trim());
                    n = Pattern.compile(wordRegEx);
                    m = n.matcher(text);
                    while (m.find()) {
                        int start = m.start();
                        int end = start + m.group(0).length();

                        spannable.setSpan(new ForegroundColorSpan(foregroundColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannable.setSpan(new BackgroundColorSpan(backgroundColor), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
        }

        // Spans are kept in the spannable until applyTo puts them on a view.
        return this;
    }

    /**
     * Finds the {@code query} String contained in the given string and stores
     * states highlights that can be applied later.
     *
     * @param text  The string to search in and highlight.
     * @param query The query String to find in the text parameter and highlights
     * @return the highlight instance
     */
    public SearchHighlighter highlight(String text, String query) {
        return this.highlight(text, query, false);
    }

    /**
     * Sets the background color of any found search results.
     *
     * @param color The color for the background.
     * @return This highlight instance
     */
    public SearchHighlighter setBackgroundColor(int color) {
        this.backgroundColor = color;

        return this;
    }

    /**
     * Sets the foregtound color of any found search results.
     *
     * @param color The color for the font.
     * @return This highlight instance
     */
    public SearchHighlighter setForegroundColor(int color) {
        this.foregroundColor = color;

        return this;
    }

    /**
     * Applies the formatting and highlighting states to the given TextView.
     *
     * @param view the TextView to apply states to
     * @return This highlight instance
     */
    public SearchHighlighter applyTo(View view) {
        // The view must be a TextView, or this cast throws ClassCastException.
        textView = (TextView) view;
        textView.setText(spannable);

        // The link movement method and a fully transparent highlight color are set only when no
        // query has been stored.
        if(query == null) {
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setHighlightColor(0x00000000);
        }

        return this;
    }
}
