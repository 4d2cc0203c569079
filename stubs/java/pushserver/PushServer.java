/*
 * Stand-in for the game's push server (the game's server side is not here). It listens on a
 * loopback port and sends the messages given to it to the push client (TCPClientReadThread), one
 * line each: caption, text, url, message for the game and 1 to force the sound, tab-separated.
 *
 * Run: java -cp target/classes pushserver.PushServer [port]   (default 9720, the app's setting)
 * then type one message a line as caption|text|url|message|forceSound.
 */
package pushserver;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class PushServer extends Thread {
    private final ServerSocket serverSocket;
    private final BlockingQueue<String> outbox = new LinkedBlockingQueue<>();

    public PushServer(int port) throws IOException {
        super("PushServer");
        serverSocket = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
        setDaemon(true);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    /** Queues one message; the connected client (or the next one) receives it. */
    public void send(String caption, String text, String url, String msg, boolean forceSound) {
        outbox.add(clean(caption) + "\t" + clean(text) + "\t" + clean(url) + "\t" + clean(msg) + "\t" + (forceSound ? "1" : "0"));
    }

    private static String clean(String field) {
        return field.replace('\t', ' ').replace('\n', ' ').replace('\r', ' ');
    }

    @Override
    public void run() {
        while (!serverSocket.isClosed()) {
            try (Socket client = serverSocket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
                System.out.println("push server: client " + client.getRemoteSocketAddress() + " says " + in.readLine());
                OutputStream out = client.getOutputStream();
                while (true) {
                    String line = outbox.take();
                    try {
                        out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
                        out.flush();
                    } catch (IOException e) {
                        outbox.add(line);
                        throw e;
                    }
                    System.out.println("push server: sent " + line);
                }
            } catch (IOException e) {
                System.out.println("push server: " + e.getMessage());
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void close() throws IOException {
        serverSocket.close();
        interrupt();
    }

    public static void main(String[] args) throws IOException {
        PushServer server = new PushServer(args.length > 0 ? Integer.parseInt(args[0]) : 9720);
        server.start();
        System.out.println("push server on 127.0.0.1:" + server.getPort() + "; one message a line: caption|text|url|message|forceSound");
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = stdin.readLine()) != null) {
            String[] f = (line + "||||").split("\\|", -1);
            server.send(f[0], f[1], f[2], f[3], f[4].trim().equals("1"));
        }
    }
}
