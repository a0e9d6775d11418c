// Stand-in for the STOMP client (ua.naiksoftware.stomp, not served by a registry): own code, written
// from the project's callers; it speaks STOMP over its own small WebSocket client.
package ua.naiksoftware.stomp;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.Charset;
import java.security.SecureRandom;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

/** A minimal RFC 6455 client: opening handshake, masked text frames out, text frames in. */
final class WebSocketConnection {
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private final SecureRandom random = new SecureRandom();
    private Socket socket;
    private DataInputStream in;
    private OutputStream out;

    void open(String address, Map<String, String> headers) throws IOException {
        URI uri = URI.create(address);
        String scheme = uri.getScheme() == null ? "ws" : uri.getScheme().toLowerCase();
        boolean secure = scheme.equals("wss") || scheme.equals("https");
        int port = uri.getPort() != -1 ? uri.getPort() : (secure ? 443 : 80);
        String host = uri.getHost();
        if (host == null) {
            throw new IOException("no host in " + address);
        }
        socket = secure ? SSLSocketFactory.getDefault().createSocket(host, port) : new Socket(host, port);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        if (uri.getRawQuery() != null) {
            path += "?" + uri.getRawQuery();
        }
        byte[] key = new byte[16];
        random.nextBytes(key);
        StringBuilder req = new StringBuilder();
        req.append("GET ").append(path).append(" HTTP/1.1\r\n")
                .append("Host: ").append(host).append(uri.getPort() != -1 ? ":" + port : "").append("\r\n")
                .append("Upgrade: websocket\r\nConnection: Upgrade\r\n")
                .append("Sec-WebSocket-Key: ").append(Base64.encodeToString(key, Base64.NO_WRAP)).append("\r\n")
                .append("Sec-WebSocket-Version: 13\r\n")
                .append("Sec-WebSocket-Protocol: v12.stomp, v11.stomp\r\n");
        if (headers != null) {
            for (Map.Entry<String, String> h : headers.entrySet()) {
                req.append(h.getKey()).append(": ").append(h.getValue()).append("\r\n");
            }
        }
        req.append("\r\n");
        out.write(req.toString().getBytes(UTF8));
        out.flush();
        String status = readLine();
        if (!status.startsWith("HTTP/1.1 101")) {
            throw new IOException("WebSocket handshake refused: " + status);
        }
        // Response headers, including Sec-WebSocket-Accept and the subprotocol the server picked,
        // are read past without being checked. OkHttp, which the real library's OKHTTP provider
        // uses, fails the handshake when the accept key does not match.
        while (!readLine().isEmpty()) {
            // response headers are not needed
        }
    }

    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        if (b == -1 && line.size() == 0) {
            throw new EOFException("connection closed during handshake");
        }
        return new String(line.toByteArray(), UTF8);
    }

    synchronized void sendText(String text) throws IOException {
        sendFrame(0x1, text.getBytes(UTF8));
    }

    private synchronized void sendFrame(int opcode, byte[] payload) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x80 | opcode);
        int len = payload.length;
        if (len < 126) {
            frame.write(0x80 | len);
        } else if (len < 65536) {
            frame.write(0x80 | 126);
            frame.write(len >>> 8);
            frame.write(len & 0xff);
        } else {
            frame.write(0x80 | 127);
            for (int i = 7; i >= 0; i--) {
                frame.write((int) (((long) len >>> (8 * i)) & 0xff));
            }
        }
        byte[] mask = new byte[4];
        random.nextBytes(mask);
        frame.write(mask);
        for (int i = 0; i < len; i++) {
            frame.write(payload[i] ^ mask[i % 4]);
        }
        out.write(frame.toByteArray());
        out.flush();
    }

    /** The next whole text (or binary) message, or null when the server closes. Answers pings. */
    String receive() throws IOException {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        while (true) {
            int b0 = in.readUnsignedByte();
            int b1 = in.readUnsignedByte();
            int opcode = b0 & 0x0f;
            long len = b1 & 0x7f;
            if (len == 126) {
                len = in.readUnsignedShort();
            } else if (len == 127) {
                len = in.readLong();
            }
            byte[] mask = null;
            if ((b1 & 0x80) != 0) {
                mask = new byte[4];
                in.readFully(mask);
            }
            byte[] payload = new byte[(int) len];
            in.readFully(payload);
            if (mask != null) {
                for (int i = 0; i < payload.length; i++) {
                    payload[i] ^= mask[i % 4];
                }
            }
            if (opcode == 0x8) {
                return null;
            } else if (opcode == 0x9) {
                sendFrame(0xA, payload);
            } else if (opcode == 0x0 || opcode == 0x1 || opcode == 0x2) {
                message.write(payload);
                if ((b0 & 0x80) != 0) {
                    return new String(message.toByteArray(), UTF8);
                }
            }
        }
    }

    void close() {
        try {
            if (socket != null && !socket.isClosed()) {
                try {
                    sendFrame(0x8, new byte[0]);
                } catch (IOException ignored) {
                    // closing anyway
                }
                socket.close();
            }
        } catch (IOException ignored) {
            // already closed
        }
    }
}
