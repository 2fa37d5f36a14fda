/*
 * Keeps one shared TCP socket to Constants.SERVER_ADDRESS and SERVER_PORT. getInfo queues its work
 * on a single worker thread, so requests run one at a time. That work opens the socket when none
 * is open, writes GETINFO, reads KEY:VALUE lines up to the empty line into a map, and posts the
 * map to the callback. Any I/O failure closes the socket and posts a disconnect, so the next
 * getInfo connects again.
 */
package cn.com.syretix.anyscope.widget.bwsocket;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import cn.com.syretix.anyscope.application.Constants;

/**
 * The TCP link to the device. Requests and replies are text lines KEY:VALUE ending with an empty
 * line. Work runs on one background thread; every callback runs on the main thread.
 */
public class BWSocket {
    public interface BWSocketCallback {
        void didConnectToHost(String host, int port);

        void didDisconnectFromHost();

        void didGetInformation(HashMap<String, String> result);
    }

    private static final int TIMEOUT_MS = 3000;
    private static final BWSocket bwSocket = new BWSocket();

    /**
     * The reader is set and read only on this thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Read on the main thread when each posted call runs, so a callback set or cleared later still
     * decides who gets results posted earlier.
     */
    private volatile BWSocketCallback callback;
    private volatile Socket socket;
    private BufferedReader reader;

    public static BWSocket getInstance() {
        return bwSocket;
    }

    public void setCallback(BWSocketCallback callback) {
        this.callback = callback;
    }

    public boolean isConnected() {
        Socket s = socket;
        return s != null && s.isConnected() && !s.isClosed();
    }

    public void disconnect() {
        // Clears the field before closing, so isConnected turns false and the next getInfo opens a
        // new socket.
        Socket s = socket;
        socket = null;
        if (s != null) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** Sends GETINFO, connecting first when needed; the reply reaches didGetInformation. */
    public void getInfo() {
        worker.execute(() -> {
            try {
                Socket s = socket;
                if (s == null || s.isClosed()) {
                    s = new Socket();
                    // Connects and reads each time out after 3000 ms; a read timeout throws
                    // SocketTimeoutException, an IOException, which drops the link.
                    s.connect(new InetSocketAddress(Constants.SERVER_ADDRESS, Constants.SERVER_PORT), TIMEOUT_MS);
                    s.setSoTimeout(TIMEOUT_MS);
                    // One reader per socket, kept across requests, so bytes buffered beyond one
                    // reply stay for the next.
                    reader = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                    // The field is set only after connect succeeds, so isConnected never reports
                    // an attempt still in progress.
                    socket = s;
                    post(c -> c.didConnectToHost(Constants.SERVER_ADDRESS, Constants.SERVER_PORT));
                }
                OutputStream out = s.getOutputStream();
                out.write("METHOD:GETINFO\n\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
                HashMap<String, String> result = new HashMap<>();
                // Reads up to the first empty line: the reply A:1, B:2 and an empty line gives
                // {A=1, B=2}.
                for (String line = readLine(); !line.isEmpty(); line = readLine()) {
                    int colon = line.indexOf(':');
                    // colon > 0 skips lines with no colon or an empty key; only the first colon
                    // splits, so A:b:c maps A to b:c.
                    if (colon > 0) {
                        result.put(line.substring(0, colon), line.substring(colon + 1));
                    }
                }
                post(c -> c.didGetInformation(result));
            } catch (IOException e) {
                Log.e("BWSocket", "getInfo failed: " + e);
                disconnect();
                post(BWSocketCallback::didDisconnectFromHost);
            }
        });
    }

    private String readLine() throws IOException {
        String line = reader.readLine();
        // End of stream becomes an EOFException, so the catch treats a closed link like any other
        // failure.
        if (line == null) {
            throw new EOFException("device closed the link");
        }
        return line;
    }

    private void post(Consumer<BWSocketCallback> call) {
        // Makes a Handler on the main looper for each post and checks the callback field when the
        // message runs, so a null callback drops the call.
        new Handler(Looper.getMainLooper()).post(() -> {
            BWSocketCallback c = callback;
            if (c != null) {
                call.accept(c);
            }
        });
    }
}
