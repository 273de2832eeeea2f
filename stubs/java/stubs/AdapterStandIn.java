package stubs;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for a Wi-Fi OBD adapter: it listens on this machine (loopback, a free port) and
 * answers each command line that it receives as an adapter with echo on does, with the line
 * back and then the '>' prompt. One client at a time.
 */
public class AdapterStandIn implements Closeable {
    private final ServerSocket server;

    public AdapterStandIn() throws IOException {
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(new Runnable() {
            public void run() {
                serve();
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket client = server.accept()) {
                InputStream in = client.getInputStream();
                OutputStream out = client.getOutputStream();
                StringBuilder line = new StringBuilder();
                int c;
                while ((c = in.read()) != -1) {
                    line.append((char) c);
                    if (c == '\r' || c == '\n') {
                        // An ELM327 would send its result before the prompt; here only the echo
                        // comes back.
                        out.write((line + ">").getBytes());
                        out.flush();
                        line.setLength(0);
                    }
                }
            } catch (IOException e) {
                // the client went away, or the stand-in was closed
            }
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
