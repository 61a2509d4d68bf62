package relay;

import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's WebSocket relay server, which can't be had here. A small real relay: it
 * keeps each connection's clientId (hello) and role (role), forwards a phoneMoved to every receiver
 * as {"type":"phoneMoved","source":<sender's clientId>}, and prints each message it gets, and each
 * close, with the sender's clientId. Start it with: RelayServer [port] (8080 by default).
 */
public class RelayServer extends WebSocketServer {

    /** What was printed, in order, for a run to read. */
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    /** Counted down once the relay listens. */
    public final CountDownLatch started = new CountDownLatch(1);

    private static class Client {
        String clientId = "?";
        String role = "";
    }

    public RelayServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    public static void main(String[] args) {
        RelayServer relay = new RelayServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        relay.start();
    }

    private void print(WebSocket conn, String text) {
        String line = ((Client) conn.getAttachment()).clientId + ": " + text;
        System.out.println("[relay] " + line);
        received.add(line);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(new Client());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Client client = conn.getAttachment();
        try {
            JSONObject json = new JSONObject(message);
            switch (json.optString("type")) {
                case "hello":
                    client.clientId = json.getString("clientId");
                    break;
                case "role":
                    client.role = json.getString("role");
                    break;
                case "phoneMoved":
                    String alert = new JSONObject().put("type", "phoneMoved")
                            .put("source", client.clientId).toString();
                    for (WebSocket other : getConnections()) {
                        if ("receiver".equals(((Client) other.getAttachment()).role)) {
                            other.send(alert);
                        }
                    }
                    break;
            }
        } catch (JSONException e) {
            System.out.println("[relay] not JSON: " + message);
        }
        print(conn, message);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        print(conn, "closed " + code);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
        System.out.println("[relay] listening on ws://127.0.0.1:" + getPort());
        started.countDown();
    }
}
