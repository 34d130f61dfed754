/*
 * Runs one HTTP POST on its own thread and reports the outcome through a state code that callers
 * poll. request stores the host, path and message and starts the thread. run opens the connection,
 * writes a two-byte checksum and then the message as modified UTF-8, and reads one UTF string
 * back. On the way it moves state through REQUESTING, WAITING and RESULT, or to ERROR on any
 * exception. Callers poll getState and read getResponse once it reports RESULT.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpRequestThread extends Thread {
    public static final int READY = 0;
    public static final int REQUESTING = 1;
    public static final int WAITING = 2;
    public static final int CLOSING = 3;
    public static final int RESULT = 4;
    public static final int ERROR = 5;
    public static final int CLOSED = 6;
    private int state;
    private DataInputStream input = null;
    private DataOutputStream output = null;
    private HttpConnection connection = null;
    private boolean idle;
    private boolean useHostHeader = false;
    private String baseUrl;

    String payload;
    String response;

    private String host = "";
    private String path = "";

    public HttpRequestThread() {
        baseUrl = "http://10.0.0.172";
        idle = true;
        state = READY;
    }

    /**
     * Ends in CLOSED even when no connection is open; an exception from close leaves the state at
     * CLOSING.
     */
    public final void closeConnection() {
        try {
            state = CLOSING;
            if (connection != null) {
                connection.close();
            }
            connection = null;
            input = null;
            output = null;
            state = CLOSED;
        } catch (final Exception evt) {
        }
    }

    /**
     * Returns false without starting anything while a run is in progress; idle only turns false
     * once run has begun.
     */
    public final boolean request(String host, String path, String msg, boolean useHostHeader) {
        boolean started = false;
        if (idle) {
            this.host = host;
            this.path = path;
            payload = msg;
            this.useHostHeader = useHostHeader;
            started = true;
            start();
        }

        return started;
    }

    /**
     * Returns null in every state but RESULT, including while the request is still running.
     */
    public final String getResponse() {
        if (state == RESULT) {
            return response;
        }
        return null;
    }

    public final synchronized int getState() {
        return state;
    }

    /**
     * Adds the character codes and keeps the low 16 bits, low byte first. For "AB" this gives
     * 65+66=131, so the bytes are 131 and 0. A null payload fails here and the run ends in ERROR.
     */
    private static byte[] checksum(String s) {
        byte bytes[] = new byte[2];
        int sum = 0;
        for (int i = 0; i < s.length(); i++) {
            sum += s.charAt(i);
        }
        bytes[0] = (byte) (sum & 0xFF);
        bytes[1] = (byte) ((sum & 0xFF00) >>> 8);

        return bytes;
    }

    public final void run() {
        idle = false;

        try {
            // With the host header, the connection goes to the fixed baseUrl and the real host
            // travels in X-Online-Host; otherwise host and path form the URL directly.
            if (useHostHeader) {
                connection = (HttpConnection) Connector.open(baseUrl + path, Connector.READ_WRITE, true);
                connection.setRequestProperty("X-Online-Host", host);
            } else {
                connection = (HttpConnection) Connector.open(host + path);
            }
            connection.setRequestMethod(HttpConnection.POST);
            connection.setRequestProperty("Content-Type", "application/octet-stream");

            output = connection.openDataOutputStream();

            state = REQUESTING;
            // The server receives the two checksum bytes before the writeUTF length prefix and
            // text.
            output.write(checksum(payload));
            output.writeUTF(payload);

            state = WAITING;
            InputStream is = connection.openInputStream();
            DataInputStream dis = new DataInputStream(is);

            response = DataInputStream.readUTF(dis);
            dis.close();

            state = RESULT;
        } catch (Exception evt) {
            state = ERROR;
            System.out.println("Exception: _FAULT" + evt.getMessage());
            evt.printStackTrace();
        } finally {
            try {
                connection.close();
            } catch (Exception evt) {
            }
            if (input != null) {
                try {
                    input.close();
                } catch (Exception evt) {
                }
            }

            if (output != null) {
                try {
                    output.close();
                } catch (Exception evt) {
                }
            }

            if (connection != null) {
                try {
                    connection.close();
                    connection = null;
                } catch (IOException ioe) {
                    state = ERROR;
                    System.out.println("Error2");
                }
            }

            idle = true;
        }
    }
}
