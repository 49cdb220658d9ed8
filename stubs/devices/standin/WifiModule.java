/*
 * Stand-in for the printer's HF-A11 Wi-Fi module (a device), for runs and tests only; it is not
 * compiled into the app. On 127.0.0.1, on the UDP port it is given, it answers the configuration
 * protocol: the handshake "HF-A11ASSISTHREAD" with "IP,MAC,MODULE-ID", "+ok" to enter command mode,
 * then "AT+...\r" commands; it keeps each value set with AT+X=v and returns it on AT+X. Its NETP
 * names the transparent TCP server it runs, which echoes what it receives.
 * On its own: java stubs/devices/standin/WifiModule.java 48899
 */
package standin;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class WifiModule implements Closeable {
    public static final String MAC = "ACCF23000001";
    private final DatagramSocket mUdp;
    private final ServerSocket mTcp;
    private final Map<String, String> mValues = new ConcurrentHashMap<>();
    private volatile boolean mCommandMode;
    private final AtomicInteger mOpenLinks = new AtomicInteger();

    public WifiModule(int udpPort) throws IOException {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        mUdp = new DatagramSocket(new InetSocketAddress(local, udpPort));
        mTcp = new ServerSocket(0, 5, local);
        factorySettings();
        start("wifi-module-udp", this::answer);
        start("wifi-module-tcp", this::echo);
    }

    private static void start(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }

    private void factorySettings() {
        mValues.clear();
        mValues.put("WMODE", "STA");
        mValues.put("NETP", "TCP,Server," + mTcp.getLocalPort() + ",127.0.0.1");
    }

    public int getUdpPort() {
        return mUdp.getLocalPort();
    }

    /** How many transparent links are open now. */
    public int openLinks() {
        return mOpenLinks.get();
    }

    /** A value the module holds, as AT+KEY would answer it. */
    public String get(String key) {
        return mValues.get(key);
    }

    private void answer() {
        byte[] buffer = new byte[1024];
        try {
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                mUdp.receive(packet);
                String request = new String(packet.getData(), 0, packet.getLength());
                System.out.println("wifi module <- " + request.trim());
                String reply = reply(request);
                if (reply != null) {
                    byte[] bytes = reply.getBytes();
                    mUdp.send(new DatagramPacket(bytes, bytes.length, packet.getSocketAddress()));
                }
            }
        } catch (IOException e) {
            // closed
        }
    }

    private String reply(String request) {
        if (request.equals("HF-A11ASSISTHREAD")) {
            return "127.0.0.1," + MAC + ",HF-A11";
        } else if (request.equals("+ok")) {
            mCommandMode = true;
            return null;
        } else if (!mCommandMode || !request.startsWith("AT+") || !request.endsWith("\r")) {
            return null;
        }
        String command = request.substring(3, request.length() - 1);
        // In this stub AT+Z only answers +ok; the HF-A11 module restarts on AT+Z.
        if (command.isEmpty() || command.equals("Z")) {
            return "+ok\r\n\r\n";
        } else if (command.equals("Q")) {
            mCommandMode = false;
            return "+ok\r\n\r\n";
        } else if (command.equals("RELD")) {
            factorySettings();
            return "+ok=rebooting...\r\n\r\n";
        } else if (command.contains("=")) {
            mValues.put(command.substring(0, command.indexOf('=')), command.substring(command.indexOf('=') + 1));
            return "+ok\r\n\r\n";
        } else if (mValues.containsKey(command)) {
            return "+ok=" + mValues.get(command) + "\r\n\r\n";
        }
        return "+ERR=-2\r\n\r\n";
    }

    private void echo() {
        try {
            while (true) {
                Socket socket = mTcp.accept();
                mOpenLinks.incrementAndGet();
                start("wifi-module-echo", () -> {
                    try (Socket s = socket) {
                        InputStream in = s.getInputStream();
                        OutputStream out = s.getOutputStream();
                        byte[] buffer = new byte[1024];
                        int n;
                        while ((n = in.read(buffer)) != -1) {
                            out.write(buffer, 0, n);
                            out.flush();
                        }
                    } catch (IOException e) {
                        // the app closed the link
                    } finally {
                        mOpenLinks.decrementAndGet();
                    }
                });
            }
        } catch (IOException e) {
            // closed
        }
    }

    @Override
    public void close() throws IOException {
        mUdp.close();
        mTcp.close();
    }

    public static void main(String[] args) throws Exception {
        WifiModule module = new WifiModule(Integer.parseInt(args[0]));
        System.out.println("Wi-Fi module stand-in on 127.0.0.1:" + module.getUdpPort());
        Thread.currentThread().join();
    }
}
