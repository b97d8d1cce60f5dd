/*
 * Static helpers for null-or-empty checks, MD5 hex digests, writing bytes to a file, copying
 * streams and HTTP GET.
 */
package xtvapps.core;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class Utils {
    private Utils() {
    }

    public static boolean isEmptyString(String s) {
        // Whitespace-only strings count as non-empty.
        return s == null || s.isEmpty();
    }

    public static String md5(String s) {
        // Hashes the string's UTF-8 bytes.
        return md5(s.getBytes(StandardCharsets.UTF_8));
    }

    public static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder(32);
            for (byte b : MessageDigest.getInstance("MD5").digest(data))
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static void saveBytes(File file, byte[] data) throws IOException {
        try (OutputStream os = new FileOutputStream(file)) {
            os.write(data);
        }
    }

    public static void copyFile(InputStream is, OutputStream os) throws IOException {
        // Both streams are closed when copying ends or fails, so callers must not reuse them.
        try (InputStream in = is; OutputStream out = os) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
        }
    }

    public static byte[] httpGet(String url) throws IOException {
        return DownloadManager.download(url);
    }
}
