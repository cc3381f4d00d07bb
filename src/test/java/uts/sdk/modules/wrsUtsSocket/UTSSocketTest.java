/*
 * Exercises the UTS-facing client and server classes and the IndexKt functions over loopback, with
 * the uts() callback of Events collecting what they report. Unlike the uni-app plugins, these send
 * and receive bytes as arrays of ints, echo a caller's id on sendDataSuc, and name clients by
 * clientId. Each test builds its own client and server objects. After every test, release
 * disconnects the client and stops the server, whether or not they were used.
 */
package uts.sdk.modules.wrsUtsSocket;

import static com.ixlevan.uniplugin.socket.Events.array;
import static com.ixlevan.uniplugin.socket.Events.assertRefused;
import static com.ixlevan.uniplugin.socket.Events.closedByOtherSide;
import static com.ixlevan.uniplugin.socket.Events.read;
import static com.ixlevan.uniplugin.socket.Events.uts;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlevan.uniplugin.socket.Events;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class UTSSocketTest {
    private final Events events = new Events();
    private final UTSSocketClientByJs client = new UTSSocketClientByJs();
    private final UTSSocketServerByJs server = new UTSSocketServerByJs();

    @AfterEach
    void release() {
        client.disConnectByJs();
        server.stopByJs();
    }

    /**
     * Binds port 0 and closes it at once to learn a port that was just free.
     */
    private static int freePort() throws Exception {
        ServerSocket free = new ServerSocket(0);
        free.close();
        return free.getLocalPort();
    }

    @Test
    void clientConnectsSendsReceivesAndSeesThePeerLeave() throws Exception {
        // Loopback only, with a backlog of 1. The 5 s accept timeout keeps a missing connection
        // from hanging the test.
        ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        peer.setSoTimeout(5000);
        // Set before connecting so the connect result reaches events.
        client.onCallbackByJs(events.uts());
        client.connectByJs(uts("ip", "127.0.0.1", "port", peer.getLocalPort()));
        Socket far = peer.accept();
        Map connected = events.next("onConnectSuc");
        assertEquals("127.0.0.1", connected.get("ip"));
        assertEquals(peer.getLocalPort(), connected.get("port"));
        // Each int is sent as its low 8 bits: 72 and 105 are "Hi", and 200 becomes the signed byte
        // -56 (200 - 256). The id 7 comes back on sendDataSuc.
        client.sendDataByJs(uts("data", array(72, 105, 200), "id", 7));
        assertArrayEquals(new byte[] {72, 105, -56}, read(far, 3));
        Map sent = events.next("sendDataSuc");
        assertEquals(7, sent.get("id"));
        assertEquals(peer.getLocalPort(), sent.get("port"));
        far.getOutputStream().write(new byte[] {1, -1});
        Map received = events.next("onReceiveData");
        // Received bytes come back as signed ints, so 0xFF reads as -1.
        assertEquals(Arrays.asList(1, -1), received.get("data"));
        assertEquals("127.0.0.1", received.get("ip"));
        far.close();
        // Closing the far end is reported as onDisconnect with the port that was connected to.
        assertEquals(peer.getLocalPort(), events.next("onDisconnect").get("port"));
        peer.close();
    }

    @Test
    void clientConnectToAClosedPortFailsAndDisConnectClosesTheSocket() throws Exception {
        int closed = freePort();
        client.onCallbackByJs(events.uts());
        // The 2000 ms connect timeout stays under the 5 s that next waits.
        client.connectByJs(uts("ip", "127.0.0.1", "port", closed, "connectTimeout", 2000));
        Map failed = events.next("onConnectFail");
        assertNotNull(failed.get("msg"));
        assertEquals(closed, failed.get("port"));
        ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        peer.setSoTimeout(5000);
        // The same client object connects again after the failed attempt.
        client.connectByJs(uts("ip", "127.0.0.1", "port", peer.getLocalPort()));
        Socket far = peer.accept();
        events.next("onConnectSuc");
        client.disConnectByJs();
        assertTrue(closedByOtherSide(far));
        peer.close();
    }

    @Test
    void serverStartsOnThePortGivenOr8088AndFailsOnATakenOne() throws Exception {
        server.onCallbackByJs(events.uts());
        // With no port in the options the server is expected on 8088, so that port must be free on
        // the test machine.
        server.startByJs(uts());
        assertEquals(8088, events.next("onStartSuc").get("port"));
        int port = freePort();
        // The same object is started again, this time with a port given.
        server.startByJs(uts("port", port));
        assertEquals(port, events.next("onStartSuc").get("port"));
        UTSSocketServerByJs other = new UTSSocketServerByJs();
        other.onCallbackByJs(events.uts());
        // A second server on a port already held fails with onStartFail, carrying the port and a
        // msg.
        other.startByJs(uts("port", port));
        Map failed = events.next("onStartFail");
        assertEquals(port, failed.get("port"));
        assertNotNull(failed.get("msg"));
    }

    @Test
    void serverAcceptsReceivesSendsAndSeesTheClientLeave() throws Exception {
        int port = freePort();
        server.onCallbackByJs(events.uts());
        server.startByJs(uts("port", port));
        events.next("onStartSuc");
        Socket far = new Socket("127.0.0.1", port);
        Map accepted = events.next("onNewClient");
        Map client = (Map) accepted.get("client");
        assertEquals("127.0.0.1", client.get("clientIp"));
        assertEquals(far.getLocalPort(), client.get("clientPort"));
        Object clientId = accepted.get("clientId");
        // The clientId is built from the client's ip, the hostName reported with it and its port,
        // each after an underscore.
        assertEquals("_127.0.0.1_" + client.get("hostName") + "_" + far.getLocalPort(), clientId);
        far.getOutputStream().write(new byte[] {5, -128});
        Map received = events.next("onReceiveData");
        // -128 shows that received bytes stay signed.
        assertEquals(Arrays.asList(5, -128), received.get("data"));
        assertEquals(clientId, received.get("clientId"));
        // 255 is sent as 0xFF and read back as -1. The string id "a" comes back with the clientId
        // on sendDataSuc.
        server.sendDataByJs(uts("clientId", clientId, "data", array(1, 2, 255), "id", "a"));
        assertArrayEquals(new byte[] {1, 2, -1}, read(far, 3));
        Map sent = events.next("sendDataSuc");
        assertEquals("a", sent.get("id"));
        assertEquals(clientId, sent.get("clientId"));
        far.close();
        assertEquals(clientId, events.next("onDisconnectClient").get("clientId"));
    }

    @Test
    void serverStopClosesTheListenerAndEveryClient() throws Exception {
        int port = freePort();
        server.onCallbackByJs(events.uts());
        server.startByJs(uts("port", port));
        Socket first = new Socket("127.0.0.1", port);
        events.next("onNewClient");
        Socket second = new Socket("127.0.0.1", port);
        events.next("onNewClient");
        // Stopping closes both clients, each reported by its own onDisconnectClient, and closes
        // the listener, so the port then refuses.
        server.stopByJs();
        assertTrue(closedByOtherSide(first));
        assertTrue(closedByOtherSide(second));
        events.next("onDisconnectClient");
        events.next("onDisconnectClient");
        assertRefused(port);
    }

    @Test
    void networkInterfacesListLoopbackByNameAndGetIPGivesANonLoopbackIPv4() throws Exception {
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        String name = NetworkInterface.getByInetAddress(loopback).getName();
        List<Map> interfaces = (List<Map>) IndexKt.getNetworkInterfacesByJs().get("interfaces");
        // Expects an entry that names that interface with the address 127.0.0.1.
        assertTrue(interfaces.stream().anyMatch(entry -> name.equals(entry.get("interface")) && "127.0.0.1".equals(entry.get("address"))));
        String ip = IndexKt.getIPByJs();
        // getIPByJs may give null, so its address is checked only when there is one.
        if (ip != null) {
            InetAddress address = InetAddress.getByName(ip);
            assertTrue(address instanceof Inet4Address && !address.isLoopbackAddress());
        }
    }
}
