package com.dalrelix.app;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;

import javax.net.ssl.HttpsURLConnection;

/**
 * Syncs the shipped pk3 packages and native libraries into the game directories, prepares
 * the engine profile and downloads missing game data into {@code etmain/} over HTTPS.
 */
final class GameData {
    private static final String TAG = "GaragumData";

    /** Marker file: the session ended from the server's side. */
    static final String ROOM_CLOSED_FILE = "garagum_room_closed.txt";
    /** Marker file dropped on relogin. */
    static final String RELOGIN_FILE = "garagum_relogin.txt";

    /** Native libraries copied from the APK into the home's legacy/ directory. */
    private static final String[] NATIVE_LIBRARIES = {
            "libcgame.mp.android.arm64-v8a.so",
            "libui.mp.android.arm64-v8a.so",
    };

    private static final int HTTP_RANGE_NOT_SATISFIABLE = 416;
    /** Exit reason file in the home directory. */
    static final String EXIT_FILE = "garagum_exit.txt";
    /** Engine profile name. */
    static final String PROFILE = "player";

    final String apkPath;
    /** Game root under the external files directory. */
    final Path root;
    final Path home;
    /** Directory for the downloaded game data files. */
    final Path etmain;
    /** Directory for the shipped pk3 packages. */
    final Path legacy;

    GameData(Context context) {
        // Game root: <external files>/dalrelix.
        root = Paths.get(Objects.requireNonNull(context.getExternalFilesDir(null))
                .getAbsolutePath(), "dalrelix");
        home = root.resolve("home");
        etmain = root.resolve("etmain");
        legacy = root.resolve("legacy");
        apkPath = context.getPackageCodePath();
    }

    /** {@code true} when all data files exist and are non-empty. */
    boolean hasGameData() {
        return Arrays.stream(GaragumConfig.DATA_FILES)
                .allMatch(name -> {
                    try {
                        Path file = etmain.resolve(name);
                        return Files.exists(file) && Files.size(file) != 0;
                    } catch (IOException exception) {
                        return false;
                    }
                });
    }

    /** Syncs the shipped mod-pack pk3 payload into the home legacy/ dir and the native libraries. */
    void extractIncludedPackages(AssetManager assets) throws IOException {
        Files.createDirectories(legacy);
        final var shipped = new HashSet<String>();
        for (final String name : Objects.requireNonNull(assets.list(""))) {
            if (!name.endsWith(".pk3")) {
                continue;
            }
            shipped.add(name);
            final var target = legacy.resolve(name);
            if (Files.exists(target) && Files.size(target) == shippedSize(assets, name)) {
                continue;
            }
            final var partial = legacy.resolve(name + ".part");
            try (InputStream input = assets.open(name)) {
                Files.copy(input, partial, StandardCopyOption.REPLACE_EXISTING);
            }
            Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING);
        }
        refreshNativeLibraries();
        // Drop mod packs that are no longer part of the active asset set (legacy_*.pk3).
        try (var stale = Files.newDirectoryStream(legacy, "legacy_*.pk3")) {
            for (final var path : stale) {
                if (!shipped.contains(path.getFileName().toString())) {
                    Log.i(TAG, "Removing old mod pack " + path);
                    Files.deleteIfExists(path);
                }
            }
        }
    }

    /** Copies the ABI native libraries from the APK into home/legacy (update-safe overwrite). */
    private void refreshNativeLibraries() throws IOException {
        final var libDir = home.resolve("legacy");
        Files.createDirectories(libDir);
        try (final var apk = new ZipFile(apkPath)) {
            for (final String name : NATIVE_LIBRARIES) {
                final var entry = apk.getEntry("lib/" + Build.SUPPORTED_ABIS[0] + "/" + name);
                if (entry == null) {
                    continue;
                }
                try (final InputStream input = apk.getInputStream(entry)) {
                    Files.copy(input, libDir.resolve(name), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private static long shippedSize(AssetManager assets, String name) {
        try (AssetFileDescriptor descriptor = assets.openFd(name)) {
            return descriptor.getLength();
        } catch (IOException exception) {
            return -1;
        }
    }

    /**
     * Prepares the engine profile under home {@code legacy/profiles/}: the profile directory,
     * defaultprofile.dat naming it in quotes ('"player"'), and a stale profile.pid removed.
     */
    void prepareProfile() throws IOException {
        final var profilesDir = home.resolve("legacy").resolve("profiles");
        Files.createDirectories(profilesDir.resolve(PROFILE));
        final var defaultProfile = profilesDir.resolve("defaultprofile.dat");
        if (!Files.exists(defaultProfile)) {
            Files.write(defaultProfile, ("\"" + PROFILE + "\"")
                    .getBytes(StandardCharsets.US_ASCII));
        }
        Files.deleteIfExists(profilesDir.resolve(PROFILE).resolve("profile.pid"));
    }

    /** Reads and deletes the exit reason file. */
    String takeExitReason() {
        final var file = root.resolve("home").resolve(EXIT_FILE);
        try {
            if (!Files.exists(file)) {
                return null;
            }
            final var reason = new String(Files.readAllBytes(file),
                    StandardCharsets.UTF_8).trim();
            Files.deleteIfExists(file);
            return reason;
        } catch (IOException exception) {
            return null;
        }
    }

    /** Removes the exit, room-closed and relogin files from the home directory. */
    void clearExitReason() {
        try {
            Files.deleteIfExists(root.resolve("home").resolve(EXIT_FILE));
            Files.deleteIfExists(root.resolve("home").resolve(ROOM_CLOSED_FILE));
            Files.deleteIfExists(root.resolve("home").resolve(RELOGIN_FILE));
        } catch (IOException exception) {
            // Best effort.
        }
    }

    /** Drops the relogin marker. */
    void markRelogin() {
        try {
            Files.createDirectories(root.resolve("home"));
            Files.write(root.resolve("home").resolve(RELOGIN_FILE), new byte[0]);
        } catch (IOException exception) {
            // Best effort.
        }
    }

    /** Consumes the relogin marker written by {@link #markRelogin}. */
    boolean takeRelogin() {
        try {
            return Files.deleteIfExists(root.resolve("home").resolve(RELOGIN_FILE));
        } catch (IOException exception) {
            return false;
        }
    }

    /** Drops the marker that the session ended from the server's side. */
    void markRoomClosed() {
        try {
            Files.createDirectories(root.resolve("home"));
            Files.write(root.resolve("home").resolve(ROOM_CLOSED_FILE), new byte[0]);
        } catch (IOException exception) {
            // Best effort.
        }
    }

    /** Consumes the room-closed marker written by {@link #markRoomClosed}. */
    boolean takeRoomClosed() {
        try {
            return Files.deleteIfExists(root.resolve("home").resolve(ROOM_CLOSED_FILE));
        } catch (IOException exception) {
            return false;
        }
    }

    /** Downloads the missing data files from the game data server. */
    void download(Listener listener) {
        new Thread(() -> {
            try {
                Files.createDirectories(etmain);
                final var total = new long[GaragumConfig.DATA_FILES.length];
                long all = 0;
                for (int i = 0; i < total.length; i++) {
                    final var name = GaragumConfig.DATA_FILES[i];
                    if (Files.exists(etmain.resolve(name))) {
                        continue;
                    }
                    total[i] = remoteSize(GaragumConfig.DATA_URL + name);
                    all += Math.max(total[i], 0);
                }
                long done = 0;
                for (int i = 0; i < total.length; i++) {
                    final var name = GaragumConfig.DATA_FILES[i];
                    final var file = etmain.resolve(name);
                    if (Files.exists(file)) {
                        continue;
                    }
                    done = fetch(GaragumConfig.DATA_URL + name, file,
                            total[i], done, all, listener);
                }
                listener.onFinished(null);
            } catch (Exception exception) {
                Log.e(TAG, "Game data download failed", exception);
                listener.onFinished(exception.getMessage() != null ? exception.getMessage()
                        : exception.toString());
            }
        }, "garagum-download").start();
    }

    private static HttpsURLConnection open(String url, String method) throws IOException {
        final var connection = (HttpsURLConnection) new URL(url).openConnection();
        try {
            // Only the game server's pinned key may serve the data, as for the rating.
            connection.setSSLSocketFactory(RatingApi.sockets());
        } catch (GeneralSecurityException exception) {
            throw new IOException(exception);
        }
        connection.setHostnameVerifier(RatingApi.SERVER);
        connection.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(10));
        connection.setReadTimeout((int) TimeUnit.SECONDS.toMillis(20));
        connection.setRequestMethod(method);
        return connection;
    }

    private static long remoteSize(String url) throws IOException {
        final var connection = open(url, "HEAD");
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            return connection.getContentLengthLong();
        } finally {
            connection.disconnect();
        }
    }

    private static long fetch(String url, Path file, long expected, long done, long all,
                              Listener listener) throws IOException {
        final var part = file.resolveSibling(file.getFileName() + ".part");
        final var version = file.resolveSibling(file.getFileName() + ".part.version");
        // A partial is only resumable against the exact version it was fetched from.
        long offset = Files.exists(part) && Files.exists(version) ? Files.size(part) : 0;
        final var connection = open(url, "GET");
        if (offset > 0) {
            connection.setRequestProperty("Range", "bytes=" + offset + "-");
            connection.setRequestProperty("If-Range",
                    new String(Files.readAllBytes(version), StandardCharsets.US_ASCII));
        }
        long received = 0;
        try {
            final int status = connection.getResponseCode();
            final var contentRange = connection.getHeaderField("Content-Range");
            final var ranged = offset > 0 && status == HttpURLConnection.HTTP_PARTIAL
                    && contentRange != null && contentRange.startsWith("bytes " + offset + "-");
            // Complete partial already matching the expected size: no more bytes needed.
            final var complete = offset > 0 && offset == expected
                    && status == HTTP_RANGE_NOT_SATISFIABLE;
            if (!ranged && !complete) {
                if (status != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + status + " for " + url);
                }
                offset = 0; // range ignored or validator changed: full body from byte 0
            }
            if (!complete) {
                try (InputStream input = connection.getInputStream();
                     var output = ranged ? Files.newOutputStream(part, StandardOpenOption.APPEND)
                             : Files.newOutputStream(part)) {
                    if (!ranged) {
                        // Persist the version token up front so an interrupted fresh download
                        // can still be resumed against the same file version.
                        saveVersion(version, connection.getHeaderField("ETag"));
                    }
                    final var buffer = new byte[65536];
                    long lastNotify = 0;
                    int read;
                    while ((read = input.read(buffer)) > 0) {
                        output.write(buffer, 0, read);
                        received += read;
                        final long now = System.nanoTime();
                        if (now - lastNotify > TimeUnit.MILLISECONDS.toNanos(100)) {
                            listener.onProgress(done + offset + received, all);
                            lastNotify = now;
                        }
                    }
                }
            }
        } finally {
            connection.disconnect();
        }
        final var total = offset + received;
        if (expected > 0 && total != expected) {
            if (total > expected) {
                // Over-long partial can only grow: drop it and its validator.
                Files.deleteIfExists(part);
                Files.deleteIfExists(version);
            }
            throw new IOException("incomplete " + file.getFileName()
                    + ": " + total + " of " + expected + " bytes");
        }
        Files.move(part, file, StandardCopyOption.REPLACE_EXISTING);
        Files.deleteIfExists(version);
        done += total;
        listener.onProgress(done, all);
        return done;
    }

    /** Keeps a quoted ETag as resume validator; otherwise drops it so the next fetch starts over. */
    private static void saveVersion(Path version, String etag) throws IOException {
        if (etag != null && etag.startsWith("\"")) {
            Files.write(version, etag.getBytes(StandardCharsets.US_ASCII));
        } else {
            Files.deleteIfExists(version);
        }
    }

    interface Listener {
        void onProgress(long done, long total);

        void onFinished(String error);
    }
}
