/*
 * Stand-in for the game data download (GameData.download, https://<server>:7024/gamedata/): the
 * files of GaragumConfig.DATA_FILES, made here in memory. pak0.pk3 holds a placeholder levelshot
 * (levelshots/<map>.tga, a small uncompressed 24-bit TGA of one colour) for each map; pak1.pk3 and
 * pak2.pk3 are small zips. HEAD gives Content-Length and ETag; GET honours Range ("bytes=N-") with
 * If-Range: 206 and Content-Range, or the whole file with 200 when If-Range is not the current tag,
 * 416 past the end. For tests: cutAfter(n) stops each body after n bytes, as a dropped connection
 * would, and newVersion() changes the files and so their tags.
 */
package com.dalrelix.services;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class GameFiles {
    private static final int SHOT_WIDTH = 64, SHOT_HEIGHT = 36;

    private final Map<String, byte[]> files = new HashMap<>();
    private int version;
    private long cut = -1;

    /** Each body from now on stops after this many bytes; -1: whole bodies. */
    public synchronized void cutAfter(long bytes) {
        cut = bytes;
    }

    /** The files change (another version): old tags no longer match. */
    public synchronized void newVersion() {
        version++;
        make();
    }

    /** The bytes that are served under this name, or null. */
    public synchronized byte[] file(String name) {
        return files.get(name);
    }

    synchronized void reset() {
        cut = -1;
        version = 0;
        make();
    }

    private void make() {
        Map<String, byte[]> shots = new HashMap<>();
        for (int i = 0; i < GameServices.MAPS.length; i++) {
            shots.put("levelshots/" + GameServices.MAPS[i] + ".tga", levelshot(i));
        }
        files.put("pak0.pk3", zip(shots));
        for (String pak : new String[] {"pak1", "pak2"}) {
            files.put(pak + ".pk3", zip(Map.of("scripts/" + pak + ".txt",
                    (pak + " of the game data\n").getBytes(StandardCharsets.US_ASCII))));
        }
    }

    /** A top-to-bottom 24-bit TGA of one colour, a different hue for each map. */
    private static byte[] levelshot(int index) {
        byte[] tga = new byte[18 + SHOT_WIDTH * SHOT_HEIGHT * 3];
        tga[2] = 2;
        tga[12] = (byte) SHOT_WIDTH;
        tga[14] = (byte) SHOT_HEIGHT;
        tga[16] = 24;
        tga[17] = 0x20;
        int rgb = java.awt.Color.HSBtoRGB(index / (float) GameServices.MAPS.length, 0.55f, 0.7f);
        for (int at = 18; at < tga.length; at += 3) {
            tga[at] = (byte) rgb;
            tga[at + 1] = (byte) (rgb >> 8);
            tga[at + 2] = (byte) (rgb >> 16);
        }
        return tga;
    }

    private byte[] zip(Map<String, byte[]> entries) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.setComment("game data, version " + version);
            for (String name : new java.util.TreeSet<>(entries.keySet())) {
                ZipEntry entry = new ZipEntry(name);
                entry.setTime(0L); // the same bytes, and so the same tag, on every start
                zip.putNextEntry(entry);
                zip.write(entries.get(name));
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return bytes.toByteArray();
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            byte[] data;
            long cut;
            synchronized (this) {
                data = files.get(ex.getRequestURI().getPath().substring("/gamedata/".length()));
                cut = this.cut;
            }
            if (data == null) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            String tag = GameServices.tag(data);
            ex.getResponseHeaders().set("ETag", tag);
            ex.getResponseHeaders().set("Accept-Ranges", "bytes");
            if ("HEAD".equals(ex.getRequestMethod())) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
                ex.sendResponseHeaders(200, -1);
                return;
            }
            String range = ex.getRequestHeaders().getFirst("Range");
            String ifRange = ex.getRequestHeaders().getFirst("If-Range");
            int from = 0;
            int code = 200;
            if (range != null && range.matches("bytes=\\d{1,9}-") && (ifRange == null || ifRange.equals(tag))) {
                from = Integer.parseInt(range.substring(6, range.length() - 1));
                if (from >= data.length) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                    ex.sendResponseHeaders(416, -1);
                    return;
                }
                ex.getResponseHeaders().set("Content-Range",
                        "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
                code = 206;
            }
            ex.sendResponseHeaders(code, data.length - from);
            OutputStream out = ex.getResponseBody();
            out.write(data, from, (int) (cut < 0 ? data.length - from : Math.min(cut, data.length - from)));
            out.flush();
        } finally {
            ex.close(); // a cut body: the connection closes short of the length it gave
        }
    }
}
