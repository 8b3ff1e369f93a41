package app.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs files into one zip archive.
 */
public class ZipUtils {

    /**
     * Writes each existing file under its own name; returns false when writing failed.
     */
    public static boolean zipFiles(File[] files, File zipFile) {
        byte[] buf = new byte[8192];
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile))) {
            if (files != null) {
                for (File f : files) {
                    if (f == null || !f.isFile()) {
                        continue;
                    }
                    zos.putNextEntry(new ZipEntry(f.getName()));
                    try (InputStream in = new FileInputStream(f)) {
                        int n;
                        while ((n = in.read(buf)) > 0) {
                            zos.write(buf, 0, n);
                        }
                    }
                    zos.closeEntry();
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
