package cn.com.syretix.anyscope.widget.bwsocket;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The UDP link to the device: a heartbeat tells the device where to send its version, and each
 * datagram it sends back reaches the version receiver on the main thread.
 */
public class UdpTaskCenter {
    public interface OnReceiveVersion {
        void getVersion(String versionString);
    }

    private static final long HEARTBEAT_MS = 1000;
    private static final UdpTaskCenter center = new UdpTaskCenter();

    private DatagramSocket socket;
    private InetSocketAddress device;
    private Timer heartBeat;
    private volatile OnReceiveVersion receiveVersion;

    public static UdpTaskCenter sharedCenter() {
        return center;
    }

    public void setReceiveVersion(OnReceiveVersion receiveVersion) {
        this.receiveVersion = receiveVersion;
    }

    public void removeReceiveVersion() {
        receiveVersion = null;
    }

    /** Opens (or reopens) a socket on a free local port and keeps ip:port as the device's address. */
    public synchronized void listen(String ip, int port) {
        if (socket != null) {
            socket.close();
        }
        device = new InetSocketAddress(ip, port);
        try {
            DatagramSocket s = new DatagramSocket();
            socket = s;
            new Thread(() -> receive(s), "udp-receive").start();
        } catch (IOException e) {
            Log.e("UdpTaskCenter", "listen failed: " + e);
        }
    }

    private void receive(DatagramSocket s) {
        byte[] buffer = new byte[1024];
        while (!s.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            try {
                s.receive(packet);
            } catch (IOException e) {
                return;
            }
            String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8).trim();
            new Handler(Looper.getMainLooper()).post(() -> {
                OnReceiveVersion r = receiveVersion;
                if (r != null) {
                    r.getVersion(text);
                }
            });
        }
    }

    /** Starts, once, a heartbeat datagram to the device every second. */
    public synchronized void heartBeatTask() {
        if (heartBeat != null) {
            return;
        }
        heartBeat = new Timer("udp-heartbeat", true);
        heartBeat.schedule(new TimerTask() {
            @Override
            public void run() {
                sendHeartBeat();
            }
        }, 0, HEARTBEAT_MS);
    }

    private synchronized void sendHeartBeat() {
        byte[] data = "HEARTBEAT".getBytes(StandardCharsets.UTF_8);
        try {
            socket.send(new DatagramPacket(data, data.length, device));
        } catch (IOException e) {
            Log.e("UdpTaskCenter", "heartbeat failed: " + e);
        }
    }
}
