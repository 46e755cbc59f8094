/*
 * Checks launcher rules that need no running launcher. It covers how RatingApi.ggc formats
 * numbers, how GaragumChat reads the account that GaragumChatApp holds and spells Cyrillic in
 * Latin, and what RoomForm's fields filter out. It also covers how ServerStatus parses a UDP reply
 * from a loopback socket and when GameData resumes or restarts a partial pak download. Only the
 * download test starts GameServices, which the @After method stops.
 */
package com.dalrelix.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.dalrelix.services.GameServices;
import com.garagumgames.garagummobile.GaragumChatApp;

import java.math.BigDecimal;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules under the launcher's jobs (issue 6): prices, GaragumChat's answer, names, the form, server status, resumes. */
@RunWith(RobolectricTestRunner.class)
public class LauncherRulesTest {
    /**
     * Robolectric's application context, used by GaragumChat.read, the form's inflater and
     * GameData.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Set only by the download test and null in the others, hence the null check in stop().
     */
    private GameServices services;

    @After
    public void stop() {
        // Runs after a failed assertion too, so the services never outlive their test.
        if (services != null) services.stop();
    }

    @Test
    public void ggcShowsNumbersWithACommaAndTheRestAsIs() {
        // Whole numbers get no decimal part, and trailing zeros are dropped, so 2.50 gives "2,5".
        // Two places are kept, with a half rounded up: 3.455 gives "3,46". A string is trimmed and
        // its comma read as the point: " 1,005 " gives "1,01".
        assertEquals("30", RatingApi.ggc(30));
        assertEquals("2,5", RatingApi.ggc(2.50));
        assertEquals("3,46", RatingApi.ggc(new BigDecimal("3.455")));
        assertEquals("1,01", RatingApi.ggc(" 1,005 "));
        // -0.004 rounds to zero and shows as "0", with no minus sign.
        assertEquals("0", RatingApi.ggc(-0.004));
        // 1e15 and NaN come back as Java prints the double, while a long digit string keeps every
        // digit. Null and JSONObject.NULL both give "?".
        assertEquals("1.0E15", RatingApi.ggc(1e15));
        assertEquals("12345678901234567", RatingApi.ggc("12345678901234567"));
        assertEquals("NaN", RatingApi.ggc(Double.NaN));
        assertEquals("?", RatingApi.ggc(JSONObject.NULL));
        assertEquals("?", RatingApi.ggc(null));
    }

    @Test
    public void chatIsSignedInOnlyWithAnIdAndANonBlankName() {
        // The name is stored with spaces around it, and read() trims it to "Тестер".
        GaragumChatApp.install("logged_in", "1042", "  Тестер ");
        GaragumChat chat = GaragumChat.read(app);
        assertEquals(GaragumChat.SIGNED_IN, chat.state);
        assertEquals("Тестер", chat.name);
        assertEquals("1042", chat.userId);
        // user() changes the account set by install(); an empty id signs out even with a name.
        GaragumChatApp.user("logged_in", "", "Тестер");
        assertEquals(GaragumChat.SIGNED_OUT, GaragumChat.read(app).state);
        // A name of only spaces counts as blank.
        GaragumChatApp.user("logged_in", "1042", " ");
        assertEquals(GaragumChat.SIGNED_OUT, GaragumChat.read(app).state);
        // A null state gives OLD, not SIGNED_OUT.
        GaragumChatApp.user(null, "1042", "Тестер");
        assertEquals(GaragumChat.OLD, GaragumChat.read(app).state);
    }

    @Test
    public void latinSpellsCyrillicAndKeepsTheRest() {
        // Щ becomes "Sch", Ж "Zh" and Ё "E"; an upper-case word keeps its case after the first
        // letter, so ЖОРА gives "ZhORA".
        assertEquals("Schuka ZhORA Ezh", GaragumChat.latin("Щука ЖОРА Ёж"));
        // Hard signs are dropped: "объём" gives "obem", and the lone Ъ leaves its two spaces.
        // Latin letters, digits, the underscore and é pass unchanged.
        assertEquals("obem  Wolf_1 é", GaragumChat.latin("объём Ъ Wolf_1 é"));
    }

    @Test
    public void formFiltersNameAndPasswordAndAllowsNoPassword() {
        View view = LayoutInflater.from(app).inflate(R.layout.garagum_room_form_fields, null);
        // Runnable::run makes any task the form hands on run at once on the test thread.
        RoomForm form = new RoomForm(view, Paths.get("none"), Runnable::run, false);
        EditText name = view.findViewById(R.id.garagum_form_name);
        EditText password = view.findViewById(R.id.garagum_form_password);
        // Filtering happens as the text is set. Quotes, the semicolon, the tab, percent, caret and
        // backslash are removed, giving "Дом Ивана" (9 characters), and the length is capped at
        // 24, so only 15 of the 30 x's stay.
        name.setText("\"Дом\";\t% Ивана^\\" + "x".repeat(30));
        assertEquals("Дом Ивана" + "x".repeat(15), name.getText().toString());
        // In the password, Cyrillic letters and the hyphen are dropped and the length is capped at
        // 16: "12ab" plus twelve c's.
        password.setText("Пароль-12ab" + "c".repeat(20));
        assertEquals("12ab" + "c".repeat(12), password.getText().toString());
        password.setText("");
        // An empty password passes check(), which returns null.
        assertNull(form.check());
    }

    @Test
    public void statusCountsPlayersAndBotsAndPublicSlots() throws Exception {
        // The reply is the header line, a backslash-separated key/value line, then one player per
        // line. The map comes from "MapName". " 12 " is trimmed, and the 2 private slots are taken
        // off, giving 10. The two [BOT] lines count as bots, "Big Wolf" as the one human, and
        // "broken" is skipped.
        ServerStatus status = status("statusResponse\n\\MapName\\Oasis\\sv_maxclients\\ 12 \\sv_privateclients\\2\n"
                + "5 40 \"Big Wolf\"\n0 0 \"[BOT]A\"\n7 0 \"[BOT]B\"\nbroken\n");
        assertEquals("Oasis 1 2 10", status.map + " " + status.humans + " " + status.bots + " " + status.maxPlayers);
        // Private slots above the maximum leave 0, not a negative count, and a reply without a map
        // gives an empty name.
        status = status("statusResponse\n\\sv_maxclients\\4\\sv_privateclients\\6\n");
        assertEquals(" 0 0 0", status.map + " " + status.humans + " " + status.bots + " " + status.maxPlayers);
        // A non-numeric maximum gives 0.
        assertEquals(0, status("statusResponse\n\\sv_maxclients\\many\n").maxPlayers);
        // Any header other than statusResponse gives null, even with a map in it.
        assertNull(status("infoResponse\n\\mapname\\oasis\n"));
        // A header with no key/value line also gives null.
        assertNull(status("statusResponse"));
    }

    /** What ServerStatus makes of this answer from a server on this machine. */
    private static ServerStatus status(String reply) throws Exception {
        // Port 0 lets the system pick a free port, bound to loopback only.
        try (DatagramSocket server = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            // Answers exactly one datagram and then ends.
            new Thread(() -> {
                try {
                    // Only the asker's address is used, so a query longer than 64 bytes, cut short
                    // on receipt, still gets its answer.
                    DatagramPacket asked = new DatagramPacket(new byte[64], 64);
                    server.receive(asked);
                    byte[] bytes = ("\u00ff\u00ff\u00ff\u00ff" + reply).getBytes(StandardCharsets.ISO_8859_1);
                    server.send(new DatagramPacket(bytes, bytes.length, asked.getSocketAddress()));
                } catch (Exception ignored) {
                    // closed
                }
            }).start();
            // Closing the socket at the end of the try also ends the thread's receive() if no
            // query ever came.
            return ServerStatus.query("127.0.0.1", server.getLocalPort(), 5_000);
        }
    }

    @Test
    public void downloadResumesOnlyThePartialOfTheSameVersion() throws Exception {
        services = GameServices.start();
        GameData data = new GameData(app);
        Files.createDirectories(data.etmain);
        // pak1 and pak2 are written whole, so pak0 is the only file the downloads fetch.
        for (String other : new String[] {"pak1.pk3", "pak2.pk3"}) {
            Files.write(data.etmain.resolve(other), services.data.file(other));
        }
        Path file = data.etmain.resolve("pak0.pk3");
        Path part = data.etmain.resolve("pak0.pk3.part");
        // A partial without its version starts over.
        Files.write(part, new byte[] {'X', 'X'});
        assertNull(download(data));
        assertArrayEquals(services.data.file("pak0.pk3"), Files.readAllBytes(file));

        // So does one whose file has changed since.
        Files.delete(file);
        // With the server stopping after 100 bytes, the download fails with this message and
        // leaves a 100-byte partial.
        services.data.cutAfter(100);
        assertTrue(download(data).startsWith("incomplete pak0.pk3: 100 of "));
        // The server's file changes and the cut is lifted. The old partial is not resumed, and the
        // result equals the new bytes.
        services.data.newVersion();
        services.data.cutAfter(-1);
        assertNull(download(data));
        assertArrayEquals(services.data.file("pak0.pk3"), Files.readAllBytes(file));

        // A partial that holds the whole file is finished without a body.
        Files.delete(file);
        // Makes a partial on record for the current version.
        services.data.cutAfter(100);
        download(data);
        // The partial is overwritten with the whole file. With cutAfter(0) the server sends no
        // bytes of the file, yet the download still ends well.
        Files.write(part, services.data.file("pak0.pk3"));
        services.data.cutAfter(0);
        assertNull(download(data));
        assertArrayEquals(services.data.file("pak0.pk3"), Files.readAllBytes(file));
    }

    /** Runs a download to its end: its error, or null. */
    private static String download(GameData data) throws Exception {
        // Completed from the listener, whatever thread it runs on.
        CompletableFuture<String> done = new CompletableFuture<>();
        data.download(new GameData.Listener() {
            @Override
            public void onProgress(long got, long total) {
            }

            @Override
            public void onFinished(String error) {
                done.complete(error);
            }
        });
        // Throws a TimeoutException if onFinished is not called within 20 s.
        return done.get(20, TimeUnit.SECONDS);
    }
}
