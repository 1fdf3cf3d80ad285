// Part of the stand-in server (stubs/server): stands in for the real-name registry that the back ends'
// face checks consult (the photo of record held for an ID number).
package stubserver;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Photos of record by ID number, which tests put in with addPhoto. A live face (the live check's
 * hackFaceInfo: a Base64 picture) passes when it is a picture and, where a photo of record is held
 * for the ID number, looks like it: their 8x8 mean-brightness prints differ in few places.
 */
public class FaceRecords {

    private static final int SIZE = 8, MAX_DIFFERENCE = 10;

    public final Map<String, byte[]> photos = new HashMap<>();

    public synchronized void addPhoto(String idNumber, byte[] picture) {
        photos.put(idNumber.toUpperCase(), picture);
    }

    /**
     * @param face the face picture, Base64 as the live check gives it
     */
    public synchronized boolean check(String idNumber, byte[] face) {
        Long print;
        try {
            print = print(Base64.getMimeDecoder().decode(face));
        } catch (Exception e) {
            return false;
        }
        byte[] photo = photos.get(idNumber.toUpperCase());
        if (print == null || photo == null) {
            return print != null;
        }
        try {
            Long record = print(photo);
            return record != null && Long.bitCount(print ^ record) <= MAX_DIFFERENCE;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * @return one bit per cell of an 8x8 grid, set where the cell is brighter than the picture's
     * mean; null when the bytes are no picture
     */
    private static Long print(byte[] picture) throws Exception {
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(picture));
        if (image == null) {
            return null;
        }
        double[] cells = new double[SIZE * SIZE];
        double mean = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y);
                double grey = ((rgb >> 16 & 0xff) + (rgb >> 8 & 0xff) + (rgb & 0xff)) / 3.0;
                cells[y * SIZE / image.getHeight() * SIZE + x * SIZE / image.getWidth()] += grey;
                mean += grey;
            }
        }
        mean /= SIZE * SIZE;
        long bits = 0;
        for (int i = 0; i < cells.length; i++) {
            if (cells[i] > mean) {
                bits |= 1L << i;
            }
        }
        return bits;
    }
}
