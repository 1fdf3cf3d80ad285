package cn.org.bjca.signet.component.core.util;

import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

    /**
     * Creates or overwrites the file at path, and closes the stream even when writing fails.
     */
    public static void writeFile(byte[] data, String path) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
        }
    }
}
