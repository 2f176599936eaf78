/*
 * Computes the CRC-32 of a file on disk or in the app's assets by streaming it in 8 KB blocks. The
 * result is the unsigned value as a decimal string, and the stream is closed even when reading
 * throws.
 */
package com.drarotia.pricessdemo.utils;

import android.content.Context;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

/**
 * CRC-32 of a file's bytes, as decimal text.
 */
public class CrcTest {
    public static String getFileCRC32(String path) throws IOException {
        try (InputStream in = new FileInputStream(path)) {
            return getCRC32(in);
        }
    }

    public static String getAssetsFileCRC32(Context context, String assetPath) throws IOException {
        try (InputStream in = context.getAssets().open(assetPath)) {
            return getCRC32(in);
        }
    }

    private static String getCRC32(InputStream in) throws IOException {
        CRC32 crc = new CRC32();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            crc.update(buf, 0, n);
        }
        // getValue holds the unsigned 32-bit value in a long, so the text is never negative.
        return String.valueOf(crc.getValue());
    }
}
