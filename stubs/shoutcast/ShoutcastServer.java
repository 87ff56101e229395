/*
 * Serves a WAV file over HTTP on the loopback address only, together with a status page and plain
 * files. The stream repeats a file read from disk for as long as each client stays connected,
 * rather than passing on audio from a live source.
 */
package shoutcast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

/**
 * A stand-in for a Shoutcast (v1) server, which can't be had here. It streams one audio file to
 * each client, serves the status page /7.html computed from its own connections and that file,
 * and serves the other files under its root. The app's live-stream tracks point at it.
 *
 * GET /7.html  the status page: CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE
 * GET /stream  the stream file's bytes, repeated at its byte rate while the client stays connected
 * GET /name    the file name under root (404 when missing)
 *
 * Run: java [-Dshoutcast.port=8765] stubs/shoutcast/ShoutcastServer.java [root [streamFile]]
 */
public class ShoutcastServer {
    private final int port;
    private final File root;
    private final String streamFile;
    private final int maxListeners;
    private final Set<Socket> listeners = new HashSet<Socket>();
    private int peakListeners;
    private ServerSocket serverSocket;
    private Thread acceptThread;

    /** port 0 takes any free port; streamFile is a file name under root. */
    public ShoutcastServer(int port, File root, String streamFile, int maxListeners) {
        this.port = port;
        this.root = root;
        this.streamFile = streamFile;
        this.maxListeners = maxListeners;
    }

    public void start() throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        acceptThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        final Socket client = serverSocket.accept();
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(client);
                            }
                        }, "shoutcast-client");
                        thread.setDaemon(true);
                        thread.start();
                    }
                } catch (IOException e) {
                    // stopped
                }
            }
        }, "shoutcast-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            // already closed
        }
        synchronized (this) {
            for (Socket listener : listeners) {
                try {
                    listener.close();
                } catch (IOException e) {
                    // already closed
                }
            }
        }
    }

    private void serve(Socket client) {
        try {
            BufferedReader in = new BufferedReader(
                    new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            String line;
            while ((line = in.readLine()) != null && line.length() > 0) {
                // headers are not needed
            }
            String[] request = requestLine == null ? new String[0] : requestLine.split(" ");
            String path = request.length > 1 ? request[1] : "/";
            OutputStream out = client.getOutputStream();
            if ("/7.html".equals(path)) {
                sendStatusPage(out);
            } else if ("/stream".equals(path)) {
                sendStream(client, out);
            } else {
                sendFile(out, new File(root, URLDecoder.decode(path.substring(1), StandardCharsets.UTF_8)));
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            try {
                client.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private void sendStatusPage(OutputStream out) throws IOException {
        File file = new File(root, streamFile);
        int current;
        int peak;
        Set<InetAddress> addresses = new HashSet<InetAddress>();
        synchronized (this) {
            current = listeners.size();
            peak = peakListeners;
            for (Socket listener : listeners) {
                addresses.add(listener.getInetAddress());
            }
        }
        String body = "<html><body>" + current + "," + (file.isFile() ? 1 : 0) + "," + peak + ","
                + maxListeners + "," + addresses.size() + "," + byteRate(file) * 8 / 1000 + ","
                + title(file) + "</body></html>";
        send(out, "200 OK", "text/html", body.getBytes(StandardCharsets.UTF_8));
    }

    private void sendStream(Socket client, OutputStream out) throws IOException {
        File file = new File(root, streamFile);
        if (!file.isFile()) {
            sendNotFound(out);
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        int byteRate = byteRate(file);
        synchronized (this) {
            if (listeners.size() >= maxListeners) {
                send(out, "503 Server Full", "text/html", "<html><body>Server Full</body></html>".getBytes(StandardCharsets.UTF_8));
                return;
            }
            listeners.add(client);
            peakListeners = Math.max(peakListeners, listeners.size());
        }
        try {
            // The stream reply begins with an HTTP/1.0 status line, where a v1 server of this kind
            // answers with "ICY 200 OK".
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/x-wav\r\nicy-name: " + title(file)
                    + "\r\nicy-br: " + byteRate * 8 / 1000 + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            // A tenth of a second of audio every tenth of a second, as a live source would send it.
            int chunk = Math.max(1, (byteRate > 0 ? byteRate : 16000) / 10);
            while (true) {
                for (int offset = 0; offset < data.length; offset += chunk) {
                    out.write(data, offset, Math.min(chunk, data.length - offset));
                    out.flush();
                    Thread.sleep(100);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                listeners.remove(client);
            }
        }
    }

    private void sendFile(OutputStream out, File file) throws IOException {
        if (!file.isFile()) {
            sendNotFound(out);
            return;
        }
        String type = URLConnection.guessContentTypeFromName(file.getName());
        send(out, "200 OK", type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
    }

    private void sendNotFound(OutputStream out) throws IOException {
        send(out, "404 Not Found", "text/html", "<html><body>404 Not Found</body></html>".getBytes(StandardCharsets.UTF_8));
    }

    private static void send(OutputStream out, String status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }

    /** The file's name without its extension. */
    private static String title(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /** Bytes per second from a WAV file's "fmt " chunk, or 0 when the file is not a WAV. */
    private static int byteRate(File file) throws IOException {
        if (!file.isFile()) {
            return 0;
        }
        byte[] wav = Files.readAllBytes(file.toPath());
        if (wav.length < 12 || !"RIFF".equals(new String(wav, 0, 4, StandardCharsets.US_ASCII))
                || !"WAVE".equals(new String(wav, 8, 4, StandardCharsets.US_ASCII))) {
            return 0;
        }
        int offset = 12;
        while (offset + 8 <= wav.length) {
            int size = littleEndian(wav, offset + 4);
            if ("fmt ".equals(new String(wav, offset, 4, StandardCharsets.US_ASCII)) && offset + 20 <= wav.length) {
                return littleEndian(wav, offset + 16);
            }
            offset += 8 + size + (size & 1);
        }
        return 0;
    }

    private static int littleEndian(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.getInteger("shoutcast.port", 8765);
        File root = new File(args.length > 0 ? args[0] : "src/main/assets");
        String streamFile = args.length > 1 ? args[1] : "Nasheed Radio.wav";
        ShoutcastServer server = new ShoutcastServer(port, root, streamFile, 32);
        server.start();
        System.out.println("Shoutcast stand-in on http://localhost:" + server.getPort()
                + "/ (stream /stream, status /7.html, files under " + root + ")");
        server.acceptThread.join();
    }
}
