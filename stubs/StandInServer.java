/*
 * STAND-IN for the game's online server (not the real one, which is not rebuilt). It answers the
 * four operations that NetworkClient sends by HTTP POST, doing the work itself:
 *   84 registration: gives each new player name an id and keeps it;
 *   82 song list:    sends the catalogue (songs/catalog.txt) in the entry layout LevelProgress reads;
 *   81 download:     sends a song's chart (chunk 0, songs/<id>.chart) and audio (chunk 1,
 *                    songs/<id>.audio) in parts, from the offset the client asks for;
 *   83 scores:       keeps each player's best totals, ranks them and sends the tables back.
 * Players and scores live in memory for as long as the stand-in runs.
 * Run: java stubs/StandInServer.java [port] [songs folder]   (defaults 8099, stubs/songs)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.ByteArrayInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInServer {

    /** Size of one download part. */
    static final int PART_SIZE = 2048;
    /** Reply opcode for a refused registration. */
    static final int REFUSED = -4;

    final File songs;
    final Map<Integer, String> players = new LinkedHashMap<>();
    /** table id -> (player id -> best score) */
    final Map<Integer, Map<Integer, Integer>> tables = new HashMap<>();
    HttpServer http;

    public StandInServer(File songs) {
        this.songs = songs;
    }

    public int start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        http.createContext("/", this::handle);
        http.start();
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    void handle(HttpExchange exchange) throws IOException {
        byte[] reply;
        try (InputStream in = exchange.getRequestBody()) {
            reply = answer(in.readAllBytes());
        } catch (Exception e) {
            reply = null;
        }
        if (reply == null) {
            exchange.sendResponseHeaders(400, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply);
            }
        }
        exchange.close();
    }

    /** Reads an 18-byte request header and its payload, and returns the whole reply. */
    synchronized byte[] answer(byte[] request) throws IOException {
        if (request.length < 18 || request[0] != 1 || request[1] != 9) {
            return null;
        }
        int length = ((request[2] & 255) << 8) | (request[3] & 255);
        if (request.length != 18 + length) {
            return null;
        }
        int op = request[16];
        System.out.println("op " + op + ", " + length + " payload bytes");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request, 18, length));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        switch (op) {
            case 84:
                if (!register(in, out)) {
                    op = REFUSED;
                }
                break;
            case 82:
                songList(in, out);
                break;
            case 81:
                if (!download(in, out)) {
                    return null;
                }
                break;
            case 83:
                scores(in, out);
                break;
            default:
                return null;
        }
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(new byte[] {1, 3, 0, 0, (byte) op, 0});
        body.writeTo(reply);
        return reply.toByteArray();
    }

    boolean register(DataInputStream in, DataOutputStream out) throws IOException {
        in.readShort();
        in.readByte();
        in.readByte();
        String name = in.readUTF().trim();
        if (name.isEmpty()) {
            return false;
        }
        int id = players.size() + 1;
        players.put(id, name);
        out.writeInt(id);
        return true;
    }

    void songList(DataInputStream in, DataOutputStream out) throws IOException {
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(new File(songs, "catalog.txt").toPath(), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                lines.add(line);
            }
        }
        out.writeShort(lines.size());
        for (String line : lines) {
            // stage id, then type=value fields, tab-separated; types 0-3 text, 4 lock, 5 sort key
            String[] cells = line.split("\t");
            out.writeInt(Integer.parseInt(cells[0].trim()));
            out.writeByte(cells.length - 1);
            out.writeByte(0);
            for (int i = 1; i < cells.length; i++) {
                int eq = cells[i].indexOf('=');
                int type = Integer.parseInt(cells[i].substring(0, eq));
                String value = cells[i].substring(eq + 1);
                out.writeByte(type);
                out.writeByte(0);
                if (type == 4 || type == 5) {
                    out.writeShort(Integer.parseInt(value));
                } else {
                    out.writeUTF(value);
                }
            }
        }
    }

    boolean download(DataInputStream in, DataOutputStream out) throws IOException {
        in.readInt();
        in.readByte();
        in.readByte();
        int stageId = in.readInt();
        in.readShort();
        in.readByte();
        int chunk = in.readByte();
        int offset = in.readInt();
        File file = new File(songs, stageId + (chunk == 0 ? ".chart" : ".audio"));
        if (!file.isFile()) {
            return false;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        if (offset < 0 || offset > data.length) {
            return false;
        }
        int part = Math.min(PART_SIZE, data.length - offset);
        out.writeInt(stageId);
        out.writeShort(0);
        out.writeByte(chunk);
        out.writeByte(0);
        out.writeInt(data.length);
        out.writeInt(part);
        out.write(data, offset, part);
        return true;
    }

    void scores(DataInputStream in, DataOutputStream out) throws IOException {
        int player = in.readInt();
        in.readByte();
        in.readByte();
        String name = in.readUTF();
        int count = in.readByte() & 255;
        in.readByte();
        if (player > 0 && !players.containsKey(player)) {
            players.put(player, name);
        }
        List<Integer> sent = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            int table = in.readInt();
            int score = in.readInt();
            sent.add(table);
            Map<Integer, Integer> best = tables.computeIfAbsent(table, k -> new HashMap<>());
            if (score > best.getOrDefault(player, 0)) {
                best.put(player, score);
            }
        }
        out.writeShort(sent.size());
        for (int table : sent) {
            List<Map.Entry<Integer, Integer>> rows = new ArrayList<>(tables.get(table).entrySet());
            rows.sort((a, b) -> b.getValue() - a.getValue());
            List<Integer> shown = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                if (i < 10 || rows.get(i).getKey() == player) {
                    shown.add(i);
                }
            }
            out.writeInt(table);
            out.writeShort(shown.size());
            for (int i : shown) {
                Map.Entry<Integer, Integer> row = rows.get(i);
                out.writeInt(row.getKey());
                out.writeInt(i + 1);
                out.writeUTF(players.getOrDefault(row.getKey(), "?"));
                out.writeInt(row.getValue());
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
        File songs = new File(args.length > 1 ? args[1] : "stubs/songs");
        new StandInServer(songs).start(port);
        System.out.println("stand-in server on http://localhost:" + port + "/ serving " + songs);
    }
}
