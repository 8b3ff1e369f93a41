package com.belrazo.util;

import android.os.Build;

import fileutils.NioFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Each method checks the API level on every call: Android O (API 26) and above use NioFileUtils,
 * older versions use LegacyFileUtils. Both classes must offer the same signatures. Results,
 * exceptions and edge cases come from the implementation picked, so they can differ between
 * devices.
 */
public class FileUtilsCompat {

    public static String byteCountToDisplaySize(final long size) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return NioFileUtils.byteCountToDisplaySize(size);
        } else {
            return LegacyFileUtils.byteCountToDisplaySize(size);
        }
    }

    public static void copyFile(final File srcFile, final File destFile) throws IOException {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NioFileUtils.copyFile(srcFile, destFile);
        } else {
            LegacyFileUtils.copyFile(srcFile, destFile);
        }
    }

    public static void copyInputStreamToFile(final InputStream input, final File destFile) throws IOException {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NioFileUtils.copyInputStreamToFile(input, destFile);
        } else {
            LegacyFileUtils.copyInputStreamToFile(input, destFile);
        }
    }

    /**
     * Returns the selected implementation's result rather than throwing.
     */
    public static boolean deleteQuietly(final File file) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return NioFileUtils.deleteQuietly(file);
        } else {
            return LegacyFileUtils.deleteQuietly(file);
        }
    }

    public static void forceDelete(final File file) throws IOException {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NioFileUtils.forceDelete(file);
        } else {
            LegacyFileUtils.forceDelete(file);
        }
    }

    public static void moveFile(final File srcFile, final File destFile) throws IOException {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NioFileUtils.moveFile(srcFile, destFile);
        } else {
            LegacyFileUtils.moveFile(srcFile, destFile);
        }
    }

    public static FileOutputStream openOutputStream(final File file) throws IOException {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return NioFileUtils.openOutputStream(file);
        } else {
            return LegacyFileUtils.openOutputStream(file);
        }
    }

    public static String readFileToString(final File file, final String encoding) throws IOException {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return NioFileUtils.readFileToString(file, encoding);
        } else {
            return LegacyFileUtils.readFileToString(file, encoding);
        }
    }

    public static long sizeOf(final File file) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return NioFileUtils.sizeOf(file);
        } else {
            return LegacyFileUtils.sizeOf(file);
        }
    }

    public static void write(final File file, final CharSequence data, final String encoding) throws IOException {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NioFileUtils.write(file, data, encoding);
        } else {
            LegacyFileUtils.write(file, data, encoding);
        }
    }

    public static void writeByteArrayToFile(final File file, final byte[] data, final boolean append) throws IOException {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NioFileUtils.writeByteArrayToFile(file, data, append);
        } else {
            LegacyFileUtils.writeByteArrayToFile(file, data, append);
        }
    }

    /**
     * Overloads with extra flags follow the same split as the shorter forms. Any new method must
     * branch the same way so that both API ranges keep working.
     */
    public static void copyFile(final File srcFile, final File destFile,
                                final boolean preserveFileDate) throws IOException {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NioFileUtils.copyFile(srcFile, destFile, preserveFileDate);
        } else {
            LegacyFileUtils.copyFile(srcFile, destFile, preserveFileDate);
        }
    }

    public static void write(final File file, final CharSequence data, final String encoding,
                             final boolean append) throws IOException {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NioFileUtils.write(file, data, encoding, append);
        } else {
            LegacyFileUtils.write(file, data, encoding, append);
        }
    }

}
