package app.log;

import logging.Logger2;

/**
 * Logger tied to a specific tag.
 */
class TagLogger implements Logger2 {

    /**
     * Tag built by LoggerCache, which keeps it within 23 characters.
     */
    protected String tag;

    TagLogger(String tag) {
        this.tag = tag;
    }

}
