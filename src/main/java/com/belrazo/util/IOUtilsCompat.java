package com.belrazo.util;

import org.apache.commons.io.IOUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.Charset;

/**
 * IO helpers over commons-io IOUtils, used the same way as {@link FileUtilsCompat}.
 */
public class IOUtilsCompat {

    /** Closes the stream, ignoring null and any IOException. */
    public static void closeQuietly(Closeable closeable) {
        IOUtils.closeQuietly(closeable);
    }

    public static String toString(InputStream input, Charset encoding) throws IOException {
        return IOUtils.toString(input, encoding);
    }

    public static String toString(URI uri, Charset encoding) throws IOException {
        return IOUtils.toString(uri, encoding);
    }
}
