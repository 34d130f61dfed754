/*
 * A plain stand-in of the game's upload server, for running and testing the game here; not the
 * real server.
 *
 * Java SE, listening on 127.0.0.1 at the port given as its argument (8080 without one); it reads
 * the entries with the game's Util:
 *     java -cp target/game.jar stubs/server/UploadServer.java 8080
 * It takes the POST that HttpRequestThread sends, whatever the path: two checksum bytes (the low
 * 16 bits of the sum of the text's chars, low byte first), then a writeUTF string of [n]=value
 * entries ([1] score, [2] phone, [7] name). It answers one writeUTF string:
 * - [8]=100, [9] the score, [10] its rank among the scores received since the start (1 the best),
 *   [11] two lines naming the player and the rank;
 * - a short plain text, with no [n]= entries, when it refuses the upload: the checksum does not
 *   match the text, or the name is empty (a score needs a player). The game reads a missing [8] as
 *   refused and shows the text as it is, so it fits one line of the screen.
 * Refused uploads are not kept.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import cylalio.mobile.Util;

public final class UploadServer {
    static final String BAD_CHECKSUM = "Bad checksum: refused.";
    static final String NO_NAME = "No player name: refused.";

    private final HttpServer http;
    private final List<Integer> scores = new ArrayList<>();

    /** Listens on 127.0.0.1 at port, 0 for a free one. */
    public UploadServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        DataInputStream in = new DataInputStream(exchange.getRequestBody());
        int sum = in.readUnsignedByte() | in.readUnsignedByte() << 8;
        String answer = answer(sum, in.readUTF());
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        new DataOutputStream(body).writeUTF(answer);
        exchange.sendResponseHeaders(200, body.size());
        exchange.getResponseBody().write(body.toByteArray());
        exchange.close();
    }

    private synchronized String answer(int sum, String data) {
        for (int i = 0; i < data.length(); i++)
            sum -= data.charAt(i);
        if ((sum & 0xFFFF) != 0)
            return BAD_CHECKSUM;
        String name = Util.getValue(data, 7, "");
        if (name.isEmpty())
            return NO_NAME;
        int score = Util.getInt(data, 1, 0);
        scores.add(score);
        int rank = 1;
        for (int other : scores)
            if (other > score)
                rank++;
        return "[8]=100[9]=" + score + "[10]=" + rank + "[11]=" + name + " (" + Util.getValue(data, 2, "") + ") scored " + score
                + ".\nRank " + rank + " of " + scores.size() + " scores received.";
    }

    public static void main(String[] args) throws IOException {
        UploadServer server = new UploadServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Upload stand-in on http://127.0.0.1:" + server.port());
    }
}
