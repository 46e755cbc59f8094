/*
 * Holds a fixed list of six map ids, each with a display title and an objective line, and loads
 * their preview images. levelshot opens pak0.pk3 in the given base directory, reads
 * levelshots/<id>.tga in full and decodes it with readTga into an opaque ARGB bitmap. Only
 * successful results are cached, so a failed id is tried again on the next call. levelshot is
 * synchronized, which guards the shared cache when called from worker threads.
 */
package com.dalrelix.app;

import android.graphics.Bitmap;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/** Каталог карт хоста. Превью читаем из pak0.pk3 и разворачиваем TGA-декодером. */
final class RoomMaps {
    /**
     * Order matters: RoomForm places cards by index and picks index 2 as its default.
     */
    static final String[] IDS = { "battery", "fueldump", "goldrush", "oasis", "radar", "railgun" };

    /**
     * Each value is {title, objective}; unknown ids fall back to the id itself as title and to
     * empty text as objective.
     */
    private static final Map<String, String[]> INFO = new HashMap<>();

    static {
        INFO.put("battery", new String[] { "Seawall Battery", "Синие взрывают пульт управления береговой пушки" });
        INFO.put("fueldump", new String[] { "Fuel Dump", "Синие ведут танк и взрывают топливный склад" });
        INFO.put("goldrush", new String[] { "Gold Rush", "Синие угоняют танк, взрывают банк и вывозят золото" });
        INFO.put("oasis", new String[] { "Siwa Oasis", "Синие взрывают две противотанковые пушки" });
        INFO.put("radar", new String[] { "Würzburg Radar", "Синие крадут детали радаров и увозят на грузовике" });
        INFO.put("railgun", new String[] { "Rail Gun", "Красные везут снаряды к пушке «Дора» и стреляют из неё" });
    }

    /**
     * Filled only by levelshot while it holds the class lock.
     */
    private static final Map<String, Bitmap> shots = new HashMap<>();

    private RoomMaps() {
    }

    static String title(String id) {
        String[] info = INFO.get(id);
        return info != null ? info[0] : id;
    }

    static String objective(String id) {
        String[] info = INFO.get(id);
        return info != null ? info[1] : "";
    }

    /** Levelshot карты из pak0.pk3 или null, если его нет или он не читается. */
    static synchronized Bitmap levelshot(Path base, String id) {
        if (shots.containsKey(id)) return shots.get(id);
        Bitmap result = null;
        // IOException and RuntimeException are both swallowed, so a missing archive or malformed
        // image data, such as an index past the array end in readTga, yields null.
        try (ZipFile pak = new ZipFile(base.resolve("pak0.pk3").toFile())) {
            ZipEntry entry = pak.getEntry("levelshots/" + id + ".tga");
            if (entry != null) {
                try (InputStream stream = pak.getInputStream(entry)) {
                    result = readTga(readAll(stream, (int) entry.getSize()));
                }
            }
        } catch (IOException | RuntimeException ignored) {
        }
        if (result != null) shots.put(id, result);
        return result;
    }

    /**
     * Loops because read may return fewer bytes than asked for; a stream that ends early throws
     * instead of leaving zeros in the buffer.
     */
    private static byte[] readAll(InputStream stream, int size) throws IOException {
        byte[] data = new byte[size];
        int done = 0;
        while (done < size) {
            int read = stream.read(data, done, size - done);
            if (read < 0) throw new IOException("short levelshot");
            done += read;
        }
        return data;
    }

    /** Несжатые и RLE TGA 24/32 бит; для прочих форматов — null. */
    static Bitmap readTga(byte[] tga) {
        // TGA header: byte 0 is the ID length, 1 the color-map type, 2 the image type, 12–15 width
        // and height little-endian, 16 bits per pixel, and bit 5 of 17 means rows run top to
        // bottom.
        int idLength = tga[0] & 0xFF;
        int colorMap = tga[1] & 0xFF;
        int type = tga[2] & 0xFF;
        int width = (tga[12] & 0xFF) | ((tga[13] & 0xFF) << 8);
        int height = (tga[14] & 0xFF) | ((tga[15] & 0xFF) << 8);
        int bytes = (tga[16] & 0xFF) / 8;
        boolean topOrigin = (tga[17] & 0x20) != 0;
        // Accepts only type 2 (raw true-color) and type 10 (RLE true-color) at 24 or 32 bits,
        // without a color map.
        if (colorMap != 0 || (type != 2 && type != 10) || (bytes != 3 && bytes != 4)
                || width <= 0 || height <= 0) {
            return null;
        }
        int count = width * height;
        int[] pixels = new int[count];
        // Pixel data starts after the 18-byte header and the ID field.
        int offset = 18 + idLength;
        int index = 0;
        while (index < count) {
            int run = 1;
            boolean repeat = false;
            // Each RLE packet header holds the count minus one in its low 7 bits and a repeat flag
            // in its high bit. For example, 0x83 repeats one pixel 4 times, and 0x02 is followed
            // by 3 raw pixels.
            if (type == 10) {
                int header = tga[offset++] & 0xFF;
                run = (header & 0x7F) + 1;
                repeat = (header & 0x80) != 0;
            }
            int pixel = 0xFF000000;
            for (int i = 0; i < run && index < count; i++, index++) {
                if (!repeat || i == 0) {
                    // Stored bytes are blue, green, red; alpha is always forced opaque. Offset
                    // advances by the full pixel size, so in 32-bit images the alpha byte is
                    // skipped.
                    pixel = 0xFF000000 | (tga[offset] & 0xFF)
                            | ((tga[offset + 1] & 0xFF) << 8) | ((tga[offset + 2] & 0xFF) << 16);
                    offset += bytes;
                }
                int x = index % width;
                int y = index / width;
                // Bottom-origin images are flipped: with height 4, file row 0 becomes bitmap row
                // 3.
                if (!topOrigin) y = height - 1 - y;
                pixels[y * width + x] = pixel;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }
}
