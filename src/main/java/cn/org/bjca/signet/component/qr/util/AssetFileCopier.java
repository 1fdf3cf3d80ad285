/*
 * Copies a stream into a named file under getFilesDir in 8192-byte chunks, with try-with-resources
 * closing both streams even when a read or write fails. Any IOException reaches the caller, and a
 * failure midway can leave a partly written file.
 */
package cn.org.bjca.signet.component.qr.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a stream, usually an asset, into the app files directory, replacing a file of the same
 * name. Both streams are closed.
 */
public class AssetFileCopier {

    public static void copyToFilesDir(Context context, InputStream is, String fileName) throws IOException {
        // FileOutputStream without append truncates an existing file of that name before writing.
        try (InputStream in = is; OutputStream out = new FileOutputStream(new File(context.getFilesDir(), fileName))) {
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
        }
    }
}
