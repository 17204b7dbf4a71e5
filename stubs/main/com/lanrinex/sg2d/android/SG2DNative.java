/*
 * STAND-IN for the SG2D engine's Java side (its maker's, not served): the zip calls and progress
 * dialog that RespackManager uses. The zip calls do the real work with java.util.zip.
 */
package com.lanrinex.sg2d.android;

import android.app.ProgressDialog;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class SG2DNative {
    public static class ZipLocalFileInfo {
        public int crc32;
        public long uncompressedSize;
    }

    public static class JNIProgressDialog extends ProgressDialog {
        public JNIProgressDialog(Context context, int icon) {
            super(context);
            setIcon(icon);
        }
    }

    /**
     * Fills info with the CRC-32 and uncompressed size of entryName in the zip at zipPath.
     *
     * @return false when the zip or the entry is missing
     */
    public static boolean getZipLocalFileInfo(String zipPath, String entryName, ZipLocalFileInfo info) {
        try (ZipFile zip = new ZipFile(zipPath)) {
            ZipEntry entry = zip.getEntry(entryName);
            if (entry == null) {
                return false;
            }
            info.crc32 = (int) entry.getCrc();
            info.uncompressedSize = entry.getSize();
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Writes entryName of the zip at zipPath to destPath, making its folder.
     *
     * @return whether the whole entry was written
     */
    public static boolean uncompressZipFile(String zipPath, String entryName, String destPath, JNIProgressDialog dialog) {
        try (ZipFile zip = new ZipFile(zipPath)) {
            ZipEntry entry = zip.getEntry(entryName);
            if (entry == null) {
                return false;
            }
            File dest = new File(destPath);
            if (dest.getParentFile() != null) {
                dest.getParentFile().mkdirs();
            }
            try (InputStream in = zip.getInputStream(entry); OutputStream out = new FileOutputStream(dest)) {
                in.transferTo(out);
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
