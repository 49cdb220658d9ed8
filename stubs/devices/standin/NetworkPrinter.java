/*
 * Stand-in for a network receipt printer (a device), for runs and tests only; it is not compiled
 * into the app. It listens on 127.0.0.1 on the TCP port it is given, prints each byte it receives
 * as hex, answers the status requests of the mode it is in (DLE EOT 1 in ESC mode, ESC ! ? in TSC
 * mode) and switches mode on the app's own switch commands.
 * On its own: java stubs/devices/standin/NetworkPrinter.java 9100
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class NetworkPrinter implements Closeable {
    private static final String ESC_STATUS_REQUEST = "\u0010\u0004\u0001";
    private static final String TSC_STATUS_REQUEST = "\u001b!?";
    private static final String TO_TSC = "\u001f\u001b\u001f\u00fc\u0001\u0002\u0003\u0033";
    private static final String TO_ESC = "SET PRINTER_MODE ESC";

    private final ServerSocket mServer;
    private final ByteArrayOutputStream mReceived = new ByteArrayOutputStream();
    private volatile boolean mTsc;

    public NetworkPrinter(int port) throws IOException {
        mServer = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(this::accept, "printer-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public int getPort() {
        return mServer.getLocalPort();
    }

    public boolean isTsc() {
        return mTsc;
    }

    public void setTsc(boolean tsc) {
        mTsc = tsc;
    }

    /** Waits until at least count bytes came in (at most 5 s), then hands them over and forgets them. */
    public synchronized byte[] take(int count) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (mReceived.size() < count && System.currentTimeMillis() < deadline) {
            wait(50);
        }
        byte[] bytes = mReceived.toByteArray();
        mReceived.reset();
        return bytes;
    }

    private void accept() {
        try {
            while (true) {
                Socket socket = mServer.accept();
                new Thread(() -> serve(socket), "printer-stand-in-client").start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    private void serve(Socket socket) {
        StringBuilder window = new StringBuilder();
        try (Socket s = socket) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1) {
                StringBuilder hex = new StringBuilder();
                for (int i = 0; i < n; i++) {
                    hex.append(String.format("%02x ", buffer[i]));
                    window.append((char) (buffer[i] & 0xff));
                    String w = window.toString();
                    if (!mTsc && w.endsWith(ESC_STATUS_REQUEST)) {
                        out.write(0x12);
                    } else if (mTsc && w.endsWith(TSC_STATUS_REQUEST)) {
                        out.write(0x00);
                    } else if (w.endsWith(TO_TSC)) {
                        mTsc = true;
                    } else if (w.endsWith(TO_ESC)) {
                        mTsc = false;
                    } else {
                        continue;
                    }
                    window.setLength(0);
                }
                if (window.length() > 64) {
                    window.delete(0, window.length() - 32);
                }
                System.out.println("printer: " + hex.toString().trim());
                synchronized (this) {
                    mReceived.write(buffer, 0, n);
                    notifyAll();
                }
            }
        } catch (IOException e) {
            // the app closed the port
        }
    }

    @Override
    public void close() throws IOException {
        mServer.close();
    }

    public static void main(String[] args) throws Exception {
        NetworkPrinter printer = new NetworkPrinter(Integer.parseInt(args[0]));
        System.out.println("printer stand-in on 127.0.0.1:" + printer.getPort());
        Thread.currentThread().join();
    }
}
