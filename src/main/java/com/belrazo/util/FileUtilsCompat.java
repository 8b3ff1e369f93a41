/*
 * Static wrappers over Apache Commons IO FileUtils for copying, moving, deleting, reading, writing
 * and sizing files. Each method checks whether the device runs Android O or later, but both
 * branches make the identical FileUtils call, so arguments, results and exceptions are exactly
 * those of FileUtils on every API level.
 */
package com.belrazo.util;

import android.os.Build;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class FileUtilsCompat {

    /**
     * Commons IO rounds down to a whole unit, so 1536 bytes gives "1 KB".
     */
    public static String byteCountToDisplaySize(final long size) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return FileUtils.byteCountToDisplaySize(size);
        } else {
            return FileUtils.byteCountToDisplaySize(size);
        }
    }

    /**
     * The two-argument FileUtils.copyFile keeps the source's last-modified date, the same as
     * passing true to the overload below.
     */
    public static void copyFile(final File srcFile, final File destFile) throws IOException {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            FileUtils.copyFile(srcFile, destFile);
        } else {
            FileUtils.copyFile(srcFile, destFile);
        }
    }

    /**
     * FileUtils closes the input stream when done, so callers must not read from it afterwards.
     */
    public static void copyInputStreamToFile(final InputStream input, final File destFile) throws IOException {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            FileUtils.copyInputStreamToFile(input, destFile);
        } else {
            FileUtils.copyInputStreamToFile(input, destFile);
        }
    }

    /**
     * Never throws; a null file or any failure to delete gives false.
     */
    public static boolean deleteQuietly(final File file) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return FileUtils.deleteQuietly(file);
        } else {
            return FileUtils.deleteQuietly(file);
        }
    }

    /**
     * Unlike deleteQuietly, failure throws IOException, also when the file does not exist; a
     * directory is removed with its contents.
     */
    public static void forceDelete(final File file) throws IOException {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            FileUtils.forceDelete(file);
        } else {
            FileUtils.forceDelete(file);
        }
    }

    /**
     * Fails with an IOException when destFile already exists.
     */
    public static void moveFile(final File srcFile, final File destFile) throws IOException {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            FileUtils.moveFile(srcFile, destFile);
        } else {
            FileUtils.moveFile(srcFile, destFile);
        }
    }

    /**
     * FileUtils creates missing parent directories first; an existing file is overwritten, not
     * appended to.
     */
    public static FileOutputStream openOutputStream(final File file) throws IOException {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return FileUtils.openOutputStream(file);
        } else {
            return FileUtils.openOutputStream(file);
        }
    }

    public static String readFileToString(final File file, final String encoding) throws IOException {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return FileUtils.readFileToString(file, encoding);
        } else {
            return FileUtils.readFileToString(file, encoding);
        }
    }

    /**
     * For a directory FileUtils sums the sizes of its contents recursively.
     */
    public static long sizeOf(final File file) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return FileUtils.sizeOf(file);
        } else {
            return FileUtils.sizeOf(file);
        }
    }

    /**
     * Replaces the file's contents; the four-argument overload below can append instead.
     */
    public static void write(final File file, final CharSequence data, final String encoding) throws IOException {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            FileUtils.write(file, data, encoding);
        } else {
            FileUtils.write(file, data, encoding);
        }
    }

    /**
     * With append true the data goes after the existing contents; with false it replaces them.
     */
    public static void writeByteArrayToFile(final File file, final byte[] data, final boolean append) throws IOException {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            FileUtils.writeByteArrayToFile(file, data, append);
        } else {
            FileUtils.writeByteArrayToFile(file, data, append);
        }
    }

    public static void copyFile(final File srcFile, final File destFile,
                                final boolean preserveFileDate) throws IOException {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            FileUtils.copyFile(srcFile, destFile, preserveFileDate);
        } else {
            FileUtils.copyFile(srcFile, destFile, preserveFileDate);
        }
    }

    public static void write(final File file, final CharSequence data, final String encoding,
                             final boolean append) throws IOException {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            FileUtils.write(file, data, encoding, append);
        } else {
            FileUtils.write(file, data, encoding, append);
        }
    }

}
