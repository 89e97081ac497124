import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game's score server, which is not part of this project: a small HTTP server
 * on this machine that keeps the scores it is sent while it runs. It speaks ServerClient's
 * protocol: a POST body of fields (key, '=', the value's length in 4 bytes big-endian, the
 * value); an answer of three digits, 200 when all is well, then fields in the same form. mode 0
 * registers a score (n the name, s0 the championship total, s1..s3 the events, id the player's
 * id when it has one) and answers its place and the id; mode 1 lists up to count players, the
 * name as the key and the total as the value, best first. Anything else gets 400 and a message.
 * Usage: java stubs/ScoreServer.java [port]   (port 8099 by default, the JAD's GServer-URL)
 */
public class ScoreServer {

    /** Player id to name, s0, s1, s2, s3. */
    final Map<String, String[]> players = new LinkedHashMap<>();
    int nextId = 10;
    HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = new ScoreServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("score server on http://localhost:" + port + "/serv");
    }

    /** Serves on the port (0 for a free one) and returns it. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            byte[] body = answer(read(exchange.getRequestBody().readAllBytes()));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    static Map<String, String> read(byte[] body) throws IOException {
        Map<String, String> fields = new HashMap<>();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(body));
        try {
            while (true) {
                StringBuilder key = new StringBuilder();
                for (int c = in.readUnsignedByte(); c != '='; c = in.readUnsignedByte()) {
                    key.append((char) c);
                }
                byte[] value = new byte[in.readInt()];
                in.readFully(value);
                fields.put(key.toString(), new String(value, "ISO-8859-1"));
            }
        } catch (EOFException end) {
            return fields;
        }
    }

    synchronized byte[] answer(Map<String, String> request) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        String mode = String.valueOf(request.get("mode"));
        if (mode.equals("0")) {
            String id = request.containsKey("id") ? request.get("id") : Integer.toString(nextId++);
            players.put(id, new String[] {request.get("n"), request.get("s0"), request.get("s1"), request.get("s2"), request.get("s3")});
            int total = Integer.parseInt(request.get("s0"));
            int place = 0;
            for (String[] p : players.values()) {
                if (Integer.parseInt(p[1]) > total) {
                    place++;
                }
            }
            out.writeBytes("200");
            field(out, "place", Integer.toString(place));
            field(out, "id", id);
        } else if (mode.equals("1")) {
            List<String[]> best = new ArrayList<>(players.values());
            best.sort((a, b) -> Integer.parseInt(b[1]) - Integer.parseInt(a[1]));
            out.writeBytes("200");
            int count = Integer.parseInt(request.getOrDefault("count", "10"));
            for (String[] p : best.subList(0, Math.min(count, best.size()))) {
                field(out, p[0], p[1]);
            }
        } else {
            out.writeBytes("400unknown mode " + mode);
        }
        return body.toByteArray();
    }

    static void field(DataOutputStream out, String key, String value) throws IOException {
        out.writeBytes(key + "=");
        out.writeInt(value.length());
        out.writeBytes(value);
    }
}
