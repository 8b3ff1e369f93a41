package com.belrazo.cards;

/**
 * Values of the card JSON, as Gson maps them by name.
 */
public class Util {

    public static class CardsDef {

        /** What a card button does when tapped. */
        public enum ButtonType {
            postback, url, call, email, share, reply
        }

        /** Colour of an amount. */
        public enum Color {
            green, red, brand
        }

        /** Shape of a card image. */
        public enum ImageShape {
            round, square
        }

        /** Kind of media a media component shows. */
        public enum MediaType {
            img_url, video_url, file, graph, map
        }
    }
}
