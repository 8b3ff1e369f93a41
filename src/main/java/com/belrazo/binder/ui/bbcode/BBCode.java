package com.belrazo.binder.ui.bbcode;

import java.util.List;

/**
 * Tokens of a BBCode text.
 */
public class BBCode {

    public static class BBCodeToken {
        private final String tag;
        private final String text;

        public BBCodeToken(String tag, String text) {
            this.tag = tag;
            this.text = text;
        }

        public String getTag() {
            return tag;
        }

        public String getText() {
            return text;
        }

        /**
         * The plain text of the tokens, in order.
         */
        public static String toText(List<BBCodeToken> tokens) {
            StringBuilder sb = new StringBuilder();
            if (tokens != null) {
                for (BBCodeToken token : tokens) {
                    if (token != null && token.text != null) {
                        sb.append(token.text);
                    }
                }
            }
            return sb.toString();
        }
    }
}
