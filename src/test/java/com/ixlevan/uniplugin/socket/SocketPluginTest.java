/*
 * Drives SocketPlugin against a real loopback ServerSocket that plays the remote peer, and checks
 * the events the plugin reports through an Events queue. Each test gets a new listener on a port
 * the system picks, and registers its own Events as the callback. After each test, releaseResource
 * closes the plugin's connections, since the client manager behind it is a singleton whose sockets
 * outlive one test instance. Connections are named by serverID "ip_port". Most checks pair a
 * plugin call with what the peer reads or with the next event of a given opt.
 */
package com.ixlevan.uniplugin.socket;

import static com.ixlevan.uniplugin.socket.Events.closedByOtherSide;
import static com.ixlevan.uniplugin.socket.Events.json;
import static com.ixlevan.uniplugin.socket.Events.read;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.ixlevan.uniplugin.socket.client.ClientSocket;
import com.ixlevan.uniplugin.socket.client.SocketClientManager;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SocketPluginTest {
    private final SocketPlugin plugin = new SocketPlugin();
    private final Events events = new Events();
    private ServerSocket peer;

    @BeforeEach
    void listen() throws Exception {
        // Port 0 lets the system choose a free port. The 5 s accept timeout makes a connection
        // that never comes fail the test instead of hanging it.
        peer = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
        peer.setSoTimeout(5000);
        // Set in every test because JUnit makes a new instance, and so a new Events, for each test
        // method.
        plugin.setCallback(events);
    }

    @AfterEach
    void release() throws Exception {
        plugin.releaseResource();
        peer.close();
    }

    private String serverID() {
        return "127.0.0.1_" + peer.getLocalPort();
    }

    /**
     * The peer's end of a new connection whose received data comes as dataType.
     */
    private Socket connect(Integer dataType, String charsetName) throws Exception {
        // dataType and charsetName may be null, and are then put into the options as null values.
        plugin.connect(json("ip", "127.0.0.1", "port", peer.getLocalPort(), "dataType", dataType, "charsetName", charsetName));
        Socket far = peer.accept();
        // Waiting for onConnectSuc before returning lets later sendData and isConnected calls find
        // the connection.
        events.next("onConnectSuc");
        return far;
    }

    @Test
    void connectReportsSucWhenDataCanAlreadyBeSent() throws Exception {
        // This callback sends data from inside the onConnectSuc handler, to show the socket is
        // writable by the time the event is reported. It forwards every event to events so next
        // still sees it. Only invokeAndKeepAlive is overridden, so the test relies on the plugin
        // reporting through that method.
        plugin.setCallback(new Events() {
            @Override
            public void invokeAndKeepAlive(Object data) {
                Map event = (Map) data;
                if ("onConnectSuc".equals(event.get("opt"))) {
                    plugin.sendData(json("serverID", event.get("serverID"), "data", "0102"));
                }
                events.invokeAndKeepAlive(data);
            }
        });
        plugin.connect(json("ip", "127.0.0.1", "port", peer.getLocalPort()));
        Map connected = events.next("onConnectSuc");
        assertEquals("127.0.0.1", connected.get("ip"));
        assertEquals(peer.getLocalPort(), connected.get("port"));
        assertEquals(serverID(), connected.get("serverID"));
        // The peer accepts only now, the connection having waited in the listener's backlog.
        // Reading 0x01 0x02 shows that the send made inside the callback went out.
        assertArrayEquals(new byte[] {1, 2}, read(peer.accept(), 2));
    }

    @Test
    void connectToAClosedPortReportsFail() throws Exception {
        // A closed ServerSocket still reports the port it was bound to, so the connect below
        // targets a port that now refuses.
        peer.close();
        // The 2000 ms connect timeout stays under the 5 s that next waits.
        plugin.connect(json("ip", "127.0.0.1", "port", peer.getLocalPort(), "connectTimeout", 2000));
        assertNotNull(events.next("onConnectFail").get("msg"));
        assertEquals(false, plugin.isConnected(json("serverID", serverID())).get("isConnected"));
    }

    @Test
    void sendDataTakesHexAnIntArrayOrTextAndDropsWhatItCannotConvert() throws Exception {
        Socket far = connect(0, null);
        // Mixed-case hex "48690aFF" gives 0x48 0x69 0x0A 0xFF. Its onWriteDataSuc reports the data
        // as upper-case hex "48690AFF".
        plugin.sendData(json("serverID", serverID(), "data", "48690aFF"));
        assertArrayEquals(new byte[] {0x48, 0x69, 0x0A, -1}, read(far, 4));
        // Each int keeps its low 8 bits: 1, 255 and 256 give 0x01, 0xFF and 0x00, reported as
        // "01FF00".
        plugin.sendData(json("serverID", serverID(), "data", JSONArray.parseArray("[1, 255, 256]")));
        assertArrayEquals(new byte[] {1, -1, 0}, read(far, 3));
        // dataType 1 sends the text encoded in charsetName, here written with an underscore. "Hi"
        // in UTF-16BE is 00 48 00 69.
        plugin.sendData(json("serverID", serverID(), "data", "Hi", "dataType", 1, "charsetName", "UTF_16BE"));
        assertArrayEquals(new byte[] {0, 0x48, 0, 0x69}, read(far, 4));
        plugin.sendData(json("serverID", serverID(), "data", "中", "dataType", 1, "charsetName", "GBK"));
        assertArrayEquals(new byte[] {(byte) 0xD6, (byte) 0xD0}, read(far, 2));
        // None of these reaches the peer or reports anything.
        plugin.sendData(json("serverID", serverID(), "data", "4869Z0"));
        // Odd-length hex, like the non-hex "Z" before it, is dropped.
        plugin.sendData(json("serverID", serverID(), "data", "486"));
        // With dataType 1 the data is expected to be text, so an array is dropped.
        plugin.sendData(json("serverID", serverID(), "data", JSONArray.parseArray("[1]"), "dataType", 1));
        // A charset name that Java doesn't know drops the send too.
        plugin.sendData(json("serverID", serverID(), "data", "Hi", "dataType", 1, "charsetName", "NO-SUCH-CHARSET"));
        // Nothing was connected to port 1, so this serverID names no connection.
        plugin.sendData(json("serverID", "127.0.0.1_1", "data", "01"));
        // Bytes arrive in order. Reading 0xAA as the very next byte shows that none of the five
        // calls above wrote anything.
        plugin.sendData(json("serverID", serverID(), "data", "AA"));
        assertArrayEquals(new byte[] {(byte) 0xAA}, read(far, 1));
        // next skips events of other opts but would return an onWriteDataSuc with other data and
        // fail here, so this order also shows that the dropped sends reported no write.
        for (String written : new String[] {"48690AFF", "01FF00", "00480069", "D6D0", "AA"}) {
            assertEquals(written, events.next("onWriteDataSuc").get("data"));
        }
    }

    @Test
    void receivedDataFollowsTheDataTypeGivenAtConnect() throws Exception {
        // dataType 0 gives received bytes as hex text, 1 gives them as text in the connect's
        // charset, and null gives the raw byte array.
        Object[][] cases = {{0, "4869"}, {1, "Hi"}, {null, new byte[] {0x48, 0x69}}};
        for (Object[] expected : cases) {
            // Each case gets a new listener on a new port, and so a new serverID. listen also sets
            // the callback again.
            peer.close();
            listen();
            connect((Integer) expected[0], "UTF_8").getOutputStream().write("Hi".getBytes(StandardCharsets.UTF_8));
            Object data = events.next("onReceiveData").get("data");
            // Arrays compare by content only through assertArrayEquals.
            if (data instanceof byte[]) {
                assertArrayEquals((byte[]) expected[1], (byte[]) data);
            } else {
                assertEquals(expected[1], data);
            }
        }
    }

    @Test
    void isConnectedIsTrueOnlyForAConnectedServerID() throws Exception {
        Socket first = connect(null, null);
        assertEquals(true, plugin.isConnected(json("serverID", serverID())).get("isConnected"));
        assertEquals(false, plugin.isConnected(json("serverID", "127.0.0.1_1")).get("isConnected"));
        // Connecting again replaces the first connection, whose close leaves the second alone.
        Socket second = connect(null, null);
        assertTrue(closedByOtherSide(first));
        // Gives the plugin time to handle the first socket's close. That close must not remove the
        // entry now held by the second connection under the same serverID.
        Thread.sleep(200);
        assertEquals(true, plugin.isConnected(json("serverID", serverID())).get("isConnected"));
        plugin.sendData(json("serverID", serverID(), "data", "01"));
        assertArrayEquals(new byte[] {1}, read(second, 1));
        // The same on one ClientSocket connected twice.
        ClientSocket clientSocket = new ClientSocket();
        // The same replacement is checked one level down, on a ClientSocket the test drives
        // itself.
        clientSocket.connect("127.0.0.1", peer.getLocalPort(), null, null);
        first = peer.accept();
        // Lets the first connection finish setting up before the second connect replaces it.
        Thread.sleep(200);
        clientSocket.connect("127.0.0.1", peer.getLocalPort(), null, null);
        second = peer.accept();
        assertTrue(closedByOtherSide(first));
        Thread.sleep(200);
        // Data written after the reconnect reaches only the second connection.
        clientSocket.writeData(new byte[] {2});
        assertArrayEquals(new byte[] {2}, read(second, 1));
        clientSocket.closeSocket();
    }

    @Test
    void disConnectAndThePeerClosingBothReportDisconnect() throws Exception {
        Socket far = connect(null, null);
        // The event comes from the read thread once it is back in read, as it is by the time a
        // page's JS answers an event.
        far.getOutputStream().write(1);
        events.next("onReceiveData");
        Thread.sleep(200);
        plugin.disConnect(json("serverID", serverID()));
        // Filtered by serverID, because sockets from earlier tests on the singleton manager may
        // still report their own disconnect here.
        events.next("onDisconnect", "serverID", serverID());
        assertTrue(closedByOtherSide(far));
        assertEquals(false, plugin.isConnected(json("serverID", serverID())).get("isConnected"));
        // A new connection under the same serverID that the peer closes at once must be reported
        // as a disconnect too.
        connect(null, null).close();
        events.next("onDisconnect", "serverID", serverID());
    }

    @Test
    void releaseResourceClosesEveryConnectionAndForgetsTheCallback() throws Exception {
        Socket first = connect(null, null);
        // Kept so it can be closed at the end: listen replaces peer, and release closes only the
        // current one.
        ServerSocket firstPeer = peer;
        listen();
        Socket second = connect(null, null);
        // One call closes both connections, which have two different serverIDs.
        plugin.releaseResource();
        assertTrue(closedByOtherSide(first));
        assertTrue(closedByOtherSide(second));
        // The client manager is a singleton, so a null callback there shows that releaseResource
        // cleared it.
        assertNull(SocketClientManager.getInstance().getJsCallback());
        firstPeer.close();
    }
}
