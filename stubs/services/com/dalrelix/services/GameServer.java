/*
 * Stand-in for a game server's out-of-band answers, as ServerStatus asks them over UDP (the
 * official server on 7023, each room on a port of its own): "getstatus" gets statusResponse, a line
 * of cvars (mapname, sv_maxclients, sv_privateclients, ...) and a line per player (score, ping,
 * "name"; a bot has ping 0), "getinfo" gets infoResponse. No game is played: the players are the
 * room's bots and those a run or test adds.
 */
package com.dalrelix.services;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class GameServer {
    private static final String OOB = "\u00ff\u00ff\u00ff\u00ff";

    public final int port;
    private final DatagramSocket socket;
    private final Thread thread;
    private String hostname = "";
    private String map = "";
    private int maxClients;
    private int privateClients;
    /** Players by client slot: {name, score, ping}; ping 0 marks a bot. */
    private final Map<Integer, Object[]> players = new TreeMap<>();

    /** port 0: any free port. */
    public GameServer(int port) throws IOException {
        socket = new DatagramSocket(GameServices.at(port));
        this.port = socket.getLocalPort();
        thread = new Thread(this::serve, "game-server-" + this.port);
        thread.setDaemon(true);
        thread.start();
    }

    /** A new map with no players. */
    public synchronized void reset(String hostname, String map, int maxClients, int privateClients) {
        this.hostname = hostname;
        this.map = map;
        this.maxClients = maxClients;
        this.privateClients = privateClients;
        players.clear();
    }

    /** Puts a player in the lowest free slot and gives the slot, or -1 when the server is full. */
    public synchronized int join(String name, int score, int ping) {
        for (int slot = 0; slot < maxClients; slot++) {
            if (!players.containsKey(slot)) {
                players.put(slot, new Object[] {name, score, ping});
                return slot;
            }
        }
        return -1;
    }

    public synchronized boolean kick(int slot) {
        return players.remove(slot) != null;
    }

    public synchronized String map() {
        return map;
    }

    public synchronized int humans() {
        return count(false);
    }

    public synchronized int bots() {
        return count(true);
    }

    /** Public slots: sv_maxclients less sv_privateclients. */
    public synchronized int slots() {
        return Math.max(0, maxClients - privateClients);
    }

    /** A room's settings: its map and size, with as many bots as it asks for. */
    synchronized void settle(String map, int maxClients, int bots) {
        this.map = map;
        this.maxClients = maxClients;
        int have = bots();
        for (Iterator<Object[]> it = players.values().iterator(); it.hasNext() && have > bots; ) {
            if ((int) it.next()[2] == 0) {
                it.remove();
                have--;
            }
        }
        for (; have < bots; have++) if (join("[BOT]Bot" + (have + 1), 0, 0) < 0) break;
    }

    /** The map again from the start: every score back to 0. */
    synchronized void restart() {
        for (Object[] p : players.values()) p[1] = 0;
    }

    /** The players as the room's owner sees them: name, score, ping, bot, slot. */
    synchronized JSONArray roster() throws JSONException {
        JSONArray list = new JSONArray();
        for (Map.Entry<Integer, Object[]> e : players.entrySet()) {
            Object[] p = e.getValue();
            list.put(new JSONObject().put("name", p[0]).put("score", p[1]).put("ping", p[2])
                    .put("bot", (int) p[2] == 0).put("slot", e.getKey()));
        }
        return list;
    }

    /** Whether it answers: a closed server is down. */
    public boolean running() {
        return !socket.isClosed();
    }

    /** Closes the socket; its port is free again when this returns. */
    public void close() {
        socket.close();
        try {
            thread.join(2_000); // a receive under way holds the port until it ends
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private int count(boolean bots) {
        int n = 0;
        for (Object[] p : players.values()) if (((int) p[2] == 0) == bots) n++;
        return n;
    }

    private synchronized String status() {
        StringBuilder out = new StringBuilder(OOB + "statusResponse\n")
                .append(cvars()).append('\n');
        for (Object[] p : players.values()) {
            out.append(p[1]).append(' ').append(p[2]).append(" \"").append(p[0]).append("\"\n");
        }
        return out.toString();
    }

    private synchronized String info(String challenge) {
        return OOB + "infoResponse\n\\challenge\\" + challenge + cvars()
                + "\\clients\\" + players.size() + "\\humans\\" + humans() + "\n";
    }

    private String cvars() {
        return "\\sv_hostname\\" + hostname + "\\mapname\\" + map + "\\sv_maxclients\\" + maxClients
                + "\\sv_privateclients\\" + privateClients + "\\gamename\\legacy";
    }

    private void serve() {
        byte[] buffer = new byte[1400];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String text = new String(buffer, 0, packet.getLength(), StandardCharsets.ISO_8859_1);
                if (!text.startsWith(OOB)) continue;
                String[] command = text.substring(OOB.length()).trim().split("\\s+", 2);
                String reply = "getstatus".equals(command[0]) ? status()
                        : "getinfo".equals(command[0]) ? info(command.length > 1 ? command[1] : "")
                        : null;
                if (reply == null) continue;
                byte[] bytes = reply.getBytes(StandardCharsets.ISO_8859_1);
                socket.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
            } catch (IOException e) {
                // closed, or a reply that could not go out
            }
        }
    }
}
