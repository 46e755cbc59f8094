/*
 * Sends one UDP request to a game server and waits for a single reply. query asks for the full
 * status and passes the text to parse, which takes the map and slot counts from the cvar line and
 * counts the client lines. ping only checks that the reply starts with an info response. Both
 * methods return null or false on any exception, including a timeout, instead of throwing.
 */
package com.dalrelix.app;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/** UDP-пробы игровых серверов: состояние (getstatus — карта, люди/боты, слоты) и короткий
 *  getinfo (проверка «отвечает ли порт»). Обе блокирующие — только из фонового потока. */
final class ServerStatus {

    /** Карта сервера. */
    final String map;
    /** Клиенты с ненулевым пингом. */
    final int humans;
    /** Клиенты с пингом 0. */
    final int bots;
    /** Публичные слоты: sv_maxclients − sv_privateclients. */
    final int maxPlayers;

    private ServerStatus(String map, int humans, int bots, int maxPlayers) {
        this.map = map;
        this.humans = humans;
        this.bots = bots;
        this.maxPlayers = maxPlayers;
    }

    /** Опрос состояния (getstatus). Null — сервер не ответил или ответ не разобран. */
    static ServerStatus query(String host, int port, int timeoutMs) {
        // ISO-8859-1 maps each char to exactly one byte, so the prefix characters go out as single
        // bytes; the reply is decoded the same way.
        byte[] packet = "\u00ff\u00ff\u00ff\u00ffgetstatus\n".getBytes(StandardCharsets.ISO_8859_1);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(timeoutMs);
            InetAddress address = InetAddress.getByName(host);
            socket.send(new DatagramPacket(packet, packet.length, address, port));
            // The socket cuts off any reply longer than the 16 KB buffer, so clients listed past
            // that point are not counted.
            byte[] buffer = new byte[16384];
            DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
            socket.receive(reply);
            String data = new String(buffer, 0, reply.getLength(), StandardCharsets.ISO_8859_1);
            return parse(data);
        } catch (Exception e) {
            return null;
        }
    }

    /** getinfo: true, если в начале ответа пришёл infoResponse. */
    static boolean ping(String host, int port, int timeoutMs) {
        byte[] packet = "\u00ff\u00ff\u00ff\u00ffgetinfo garagum\n".getBytes(StandardCharsets.ISO_8859_1);
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.setSoTimeout(timeoutMs);
            InetAddress address = InetAddress.getByName(host);
            socket.send(new DatagramPacket(packet, packet.length, address, port));
            byte[] buffer = new byte[2048];
            DatagramPacket reply = new DatagramPacket(buffer, buffer.length);
            socket.receive(reply);
            // Only the first 32 bytes are decoded, which is enough to find the response name at
            // the start of the reply.
            String data = new String(buffer, 0, Math.min(reply.getLength(), 32),
                    StandardCharsets.ISO_8859_1);
            return data.contains("infoResponse");
        } catch (Exception e) {
            return false;
        }
    }

    /** statusResponse: заголовок, строка cvar, затем клиенты "счёт пинг имя".
     *  Клиент с пингом 0 считается ботом. */
    private static ServerStatus parse(String data) {
        String[] lines = data.split("\n");
        if (lines.length < 2 || !lines[0].endsWith("statusResponse")) {
            return null;
        }
        Map<String, String> cvars = new HashMap<>();
        // The regex splits on single backslashes. Because the line starts with one, parts[0] is
        // empty and pairs begin at index 1, so \mapname\arena yields mapname=arena; a trailing key
        // with no value is dropped.
        String[] parts = lines[1].split("\\\\");
        for (int i = 1; i + 1 < parts.length; i += 2) {
            cvars.put(parts[i].toLowerCase(), parts[i + 1]);
        }
        int players = 0;
        int bots = 0;
        for (int i = 2; i < lines.length; i++) {
            // The limit of 3 keeps any spaces inside the name, and lines with fewer fields, such
            // as an empty last line, are not counted.
            String[] fields = lines[i].trim().split(" ", 3);
            if (fields.length >= 3) {
                if ("0".equals(fields[1])) {
                    bots++;
                } else {
                    players++;
                }
            }
        }
        // Missing or non-numeric cvars count as 0. For example, 16 max and 4 private give 12
        // slots, and a negative result is clamped to 0 below.
        int slots = parseInt(cvars.get("sv_maxclients")) - parseInt(cvars.get("sv_privateclients"));
        String map = cvars.get("mapname");
        return new ServerStatus(map != null ? map : "", players, bots, Math.max(slots, 0));
    }

    private static int parseInt(String value) {
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
