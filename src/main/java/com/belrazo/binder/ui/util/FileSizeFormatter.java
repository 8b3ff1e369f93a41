package com.belrazo.binder.ui.util;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import app.signing.FileInfo;

/**
 * File sizes: readable text for a byte count, the size of a file, and whether a selection holds a
 * large file (one of LARGE_FILE_SIZE bytes or more), for which callers show a "this may take a
 * while" hint.
 */
public class FileSizeFormatter {

    public static final long LARGE_FILE_SIZE = 20L * 1024 * 1024;

    public static String format(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = -1;
        do {
            value /= 1024;
            unit++;
        } while (value >= 1024 && unit < units.length - 1);
        return String.format(Locale.getDefault(), value >= 100 ? "%.0f %s" : "%.1f %s", value, units[unit]);
    }

    public static String formatFileSize(long bytes) {
        return format(bytes);
    }

    /**
     * Size in bytes of the file at the path, 0 when it does not exist.
     */
    public static int getFileSize(String path) {
        if (TextUtils.isEmpty(path)) {
            return 0;
        }
        File f = new File(path);
        return f.isFile() ? (int) Math.min(Integer.MAX_VALUE, f.length()) : 0;
    }

    public static String readTextFile(String path) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(path))) {
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException e) {
            return null;
        }
        return sb.toString();
    }

    /**
     * The uris an ACTION_GET_CONTENT / pick result carries: its clip data items, or its data.
     */
    public static List<Uri> extractUris(Intent data) {
        List<Uri> uris = new ArrayList<>();
        if (data == null) {
            return uris;
        }
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri uri = clip.getItemAt(i).getUri();
                if (uri != null) {
                    uris.add(uri);
                }
            }
        }
        if (uris.isEmpty() && data.getData() != null) {
            uris.add(data.getData());
        }
        return uris;
    }

    /**
     * A file can be uploaded when it has content: a uri, or a path to an existing file.
     */
    public static boolean isValidFile(FileInfo file) {
        if (file == null) {
            return false;
        }
        if (file.getUri() != null) {
            return true;
        }
        String path = file.getPath();
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static boolean hasLargeSize(long[] sizes) {
        if (sizes != null) {
            for (long size : sizes) {
                if (size >= LARGE_FILE_SIZE) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isLargeFile(long[] sizes) {
        return hasLargeSize(sizes);
    }

    public static boolean shouldShowHint(long[] sizes) {
        return hasLargeSize(sizes);
    }

    public static boolean hasLargePath(List<String> paths) {
        if (paths != null) {
            for (String path : paths) {
                if (!TextUtils.isEmpty(path) && new File(path).length() >= LARGE_FILE_SIZE) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean hasLargeFileInfo(List<FileInfo> files) {
        if (files != null) {
            for (FileInfo file : files) {
                if (file != null && file.getSize() >= LARGE_FILE_SIZE) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isLargeFileList(List<FileInfo> files) {
        return hasLargeFileInfo(files);
    }

    public static boolean shouldShowHintForFiles(List<FileInfo> files) {
        return hasLargeFileInfo(files);
    }

    public static boolean needsWarning(List<FileInfo> files) {
        return hasLargeFileInfo(files);
    }
}
