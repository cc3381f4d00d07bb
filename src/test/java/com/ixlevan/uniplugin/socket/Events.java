package com.ixlevan.uniplugin.socket;

import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.uts.UTSArray;
import io.dcloud.uts.UTSCallback;
import io.dcloud.uts.UTSJSONObject;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Queues the events a module reports, as the page's callback, and waits for them with a bounded
 * poll.
 */
public class Events implements UniJSCallback {
    private final BlockingQueue<Map> queue = new LinkedBlockingQueue<>();

    @Override
    public void invoke(Object data) {
        queue.add((Map) data);
    }

    @Override
    public void invokeAndKeepAlive(Object data) {
        queue.add((Map) data);
    }

    public UTSCallback uts() {
        return new UTSCallback() {
            @Override
            public void invoke(Object... args) {
                queue.add((Map) args[0]);
            }
        };
    }

    /**
     * The next event whose "opt" is opt (any event for null), passing over the others.
     */
    public Map next(String opt) throws InterruptedException {
        return next(opt, null, null);
    }

    /**
     * The next such event whose key holds value. A singleton's earlier sockets may still report
     * their close to the callback of the next test.
     */
    public Map next(String opt, String key, Object value) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        Map event;
        while ((event = queue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if ((opt == null || opt.equals(event.get("opt"))) && (value == null || value.equals(event.get(key)))) {
                return event;
            }
        }
        throw new AssertionError("no event " + opt + " with " + key + " " + value);
    }

    public static JSONObject json(Object... keyValues) {
        JSONObject object = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            object.put((String) keyValues[i], keyValues[i + 1]);
        }
        return object;
    }

    public static UTSJSONObject uts(Object... keyValues) {
        UTSJSONObject object = new UTSJSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            object.set((String) keyValues[i], keyValues[i + 1]);
        }
        return object;
    }

    public static UTSArray<Object> array(Object... items) {
        UTSArray<Object> array = new UTSArray<>();
        array.addAll(Arrays.asList(items));
        return array;
    }

    /**
     * Exactly length bytes from the peer, or fails after 5 s.
     */
    public static byte[] read(Socket socket, int length) throws IOException {
        socket.setSoTimeout(5000);
        byte[] data = new byte[length];
        new DataInputStream(socket.getInputStream()).readFully(data);
        return data;
    }

    /**
     * True once the other side has closed: the next read gives end of stream.
     */
    public static boolean closedByOtherSide(Socket socket) throws IOException {
        socket.setSoTimeout(5000);
        return socket.getInputStream().read() < 0;
    }

    /**
     * Connecting to port is refused. A listener closes for good once its accept thread has left
     * accept, so connecting is tried a few times.
     */
    public static void assertRefused(int port) throws Exception {
        for (int i = 0; i < 50; i++) {
            try {
                new Socket("127.0.0.1", port).close();
                Thread.sleep(20);
            } catch (IOException refused) {
                return;
            }
        }
        throw new AssertionError("port " + port + " still accepts");
    }
}
