// Device stand-in: plays the inspection camera on this machine for the start and the tests. It is
// not the camera's firmware: it answers GETINFO over TCP on Constants.SERVER_PORT with the version
// and power value it was given, and each UDP datagram on port 8990 with its version.
package camera;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import cn.com.syretix.anyscope.application.Constants;

public final class DeviceStandIn {
    public static final int UDP_PORT = 8990;
    /** GETINFO requests answered so far. */
    public static final AtomicInteger requests = new AtomicInteger();
    /** Datagrams (heartbeats) received so far. */
    public static final AtomicInteger datagrams = new AtomicInteger();

    private static volatile String version;
    private static volatile String power;
    private static ServerSocket tcp;
    private static DatagramSocket udp;
    private static final Set<Socket> clients = ConcurrentHashMap.newKeySet();

    /** Listens on 127.0.0.1 (once) and answers with this version and power value from now on. */
    public static synchronized void start(String version, String power) throws IOException {
        DeviceStandIn.version = version;
        DeviceStandIn.power = power;
        if (tcp != null) {
            return;
        }
        InetAddress local = InetAddress.getLoopbackAddress();
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new java.net.InetSocketAddress(local, Constants.SERVER_PORT));
        tcp = server;
        udp = new DatagramSocket(UDP_PORT, local);
        DatagramSocket udpSocket = udp;
        daemon(() -> {
            while (true) {
                Socket client = server.accept();
                clients.add(client);
                daemon(() -> serve(client));
            }
        });
        daemon(() -> {
            byte[] buffer = new byte[512];
            while (true) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udpSocket.receive(packet);
                DeviceStandIn.datagrams.incrementAndGet();
                byte[] reply = DeviceStandIn.version.getBytes(StandardCharsets.UTF_8);
                udpSocket.send(new DatagramPacket(reply, reply.length, packet.getSocketAddress()));
            }
        });
    }

    /** Stops listening and drops every link, as a camera that is switched off. */
    public static synchronized void stop() throws IOException {
        if (tcp != null) {
            tcp.close();
            udp.close();
            tcp = null;
            for (Socket client : clients) {
                client.close();
            }
            clients.clear();
        }
    }

    private static void serve(Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        OutputStream out = client.getOutputStream();
        String method = null;
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            if (line.startsWith("METHOD:")) {
                method = line.substring(7);
            } else if (line.isEmpty() && "GETINFO".equals(method)) {
                requests.incrementAndGet();
                String reply = "METHOD:GETINFO\nVERSION:" + version + "\nPOWER_TIME:" + power + "\n\n";
                out.write(reply.getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        }
        client.close();
    }

    private interface IoTask {
        void run() throws IOException;
    }

    private static void daemon(IoTask task) {
        Thread thread = new Thread(() -> {
            try {
                task.run();
            } catch (IOException ignored) {
                // closed by stop()
            }
        }, "device-stand-in");
        thread.setDaemon(true);
        thread.start();
    }
}
