/*
 * Stores and loads small text files by name in the app's private storage, each written in one call
 * and read back whole. Both methods log IOExceptions instead of throwing them. As a result,
 * writeToFile gives no sign of failure, and readFromFile signals failure only by returning null. A
 * string written by writeToFile reads back unchanged, because both sides use UTF-8.
 */
package cn.org.bjca.signet.unify.app.utils;

import android.content.Context;

import app.bitmap.util.BitmapUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Text files in the app's private files folder, written whole and read whole as UTF-8.
 */
public class FileUtil {

    public static void writeToFile(Context context, String fileName, String content) {
        // MODE_PRIVATE replaces any earlier content of the file instead of appending to it.
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            LoggerUtil.LogE("FileUtil", e.getMessage());
        }
    }

    /**
     * Returns null when the file is missing or cannot be read.
     */
    public static String readFromFile(Context context, String fileName) {
        try (FileInputStream in = context.openFileInput(fileName)) {
            return new String(BitmapUtils.streamToBytes(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            LoggerUtil.LogE("FileUtil", e.getMessage());
            return null;
        }
    }
}
