package com.ixlevan.uniplugin.socket;

import static com.ixlevan.uniplugin.socket.Events.assertRefused;
import static com.ixlevan.uniplugin.socket.Events.closedByOtherSide;
import static com.ixlevan.uniplugin.socket.Events.json;
import static com.ixlevan.uniplugin.socket.Events.read;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlevan.uniplugin.socket.server.SocketServerManager;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import uts.sdk.modules.wrsUtsSocket.IndexKt;

class SocketServerPluginTest {
    private final SocketServerPlugin plugin = new SocketServerPlugin();
    private final Events events = new Events();
    /**
     * Port of the server started last, as text. Each start overwrites it.
     */
    private String serverID;

    @BeforeEach
    void setCallback() {
        plugin.setCallback(events);
    }

    @AfterEach
    void release() {
        plugin.releaseResource();
    }

    /**
     * Starts a server on a port the system hands out, and gives its start answer.
     */
    private Map start(Integer dataType) throws Exception {
        // Binding port 0 and closing at once yields a port that was free a moment ago.
        ServerSocket free = new ServerSocket(0);
        free.close();
        Events started = new Events();
        // The start answer goes to its own callback, not to events, which gets the later client
        // events.
        plugin.startServer(json("port", free.getLocalPort(), "dataType", dataType, "charsetName", "UTF_8"), started);
        // null takes the first event whatever its opt, since the answer is told apart by its flag
        // rather than an opt.
        Map answer = started.next(null);
        serverID = String.valueOf(free.getLocalPort());
        return answer;
    }

    /**
     * A client of the server, once the server has reported it.
     */
    private Socket accept() throws Exception {
        // Waiting for onAcceptNewClient makes sure the server knows the client before the test
        // sends to it or closes it.
        Socket client = new Socket("127.0.0.1", Integer.parseInt(serverID));
        events.next("onAcceptNewClient");
        return client;
    }

    private static String clientID(Socket client) {
        return "127.0.0.1_" + client.getLocalPort();
    }

    @Test
    void startAnswersOnceWithFlagTrueAndATakenPortWithFlagFalse() throws Exception {
        Map answer = start(null);
        assertEquals(true, answer.get("flag"));
        assertEquals(Integer.parseInt(serverID), answer.get("port"));
        assertEquals(serverID, answer.get("serverID"));
        // The answer's ip is expected to match what getIPByJs finds for this machine.
        assertEquals(IndexKt.getIPByJs(), answer.get("ip"));
        Events taken = new Events();
        // The port is held by the server just started, so this start answers with flag false and a
        // msg.
        plugin.startServer(json("port", Integer.parseInt(serverID)), taken);
        Map refused = taken.next(null);
        assertEquals(false, refused.get("flag"));
        assertNotNull(refused.get("msg"));
    }

    @Test
    void acceptReportsTheNewClientAndReceivesInTheServersDataType() throws Exception {
        // dataType 1 delivers received bytes as text in UTF_8, so "Hi" arrives as "Hi".
        start(1);
        Socket client = new Socket("127.0.0.1", Integer.parseInt(serverID));
        Map accepted = events.next("onAcceptNewClient");
        assertEquals(serverID, accepted.get("serverID"));
        assertEquals(Integer.parseInt(serverID), accepted.get("port"));
        assertEquals("127.0.0.1", accepted.get("clientIp"));
        assertEquals(client.getLocalPort(), accepted.get("clientPort"));
        assertEquals(clientID(client), accepted.get("clientID"));
        client.getOutputStream().write("Hi".getBytes("UTF-8"));
        Map received = events.next("onReceiveData");
        assertEquals("Hi", received.get("data"));
        assertEquals(clientID(client), received.get("clientID"));
    }

    @Test
    void sendDataReachesTheClientGivenAndNoOther() throws Exception {
        start(0);
        Socket client = accept();
        plugin.sendData(json("serverID", serverID, "clientID", clientID(client), "data", "0102"));
        assertArrayEquals(new byte[] {1, 2}, read(client, 2));
        // No client has port 1, so nothing is sent. Reading "ok" next shows that 0x03 never
        // reached the client.
        plugin.sendData(json("serverID", serverID, "clientID", "127.0.0.1_1", "data", "03"));
        plugin.sendData(json("serverID", serverID, "clientID", clientID(client), "data", "ok", "dataType", 1, "charsetName", "UTF_8"));
        assertArrayEquals("ok".getBytes("UTF-8"), read(client, 2));
        assertEquals("0102", events.next("onWriteDataSuc").get("data"));
        // Text sent with dataType 1 is still reported as hex: "ok" is 6F 6B. Exactly these two
        // write events come, in send order.
        assertEquals("6F6B", events.next("onWriteDataSuc").get("data"));
    }

    @Test
    void disConnectAndTheClientClosingBothReportDisconnect() throws Exception {
        start(null);
        Socket client = accept();
        // The event comes from the read thread once it is back in read, as it is by the time a
        // page's JS answers an event.
        client.getOutputStream().write(1);
        events.next("onReceiveData");
        Thread.sleep(200);
        plugin.disConnect(json("serverID", serverID, "clientID", clientID(client)));
        // Filtered by clientID, since earlier clients may report their own disconnect.
        events.next("onDisconnect", "clientID", clientID(client));
        assertTrue(closedByOtherSide(client));
        // A second client that closes its own end is reported as disconnected too.
        Socket leaving = accept();
        leaving.close();
        events.next("onDisconnect", "clientID", clientID(leaving));
    }

    @Test
    void stopServerClosesTheListenerAndItsClients() throws Exception {
        start(null);
        Socket client = accept();
        assertEquals(true, plugin.isRunning(json("serverID", serverID)).get("isRunning"));
        // No server was started under "1".
        assertEquals(false, plugin.isRunning(json("serverID", "1")).get("isRunning"));
        plugin.stopServer(json("serverID", serverID));
        assertEquals(false, plugin.isRunning(json("serverID", serverID)).get("isRunning"));
        assertTrue(closedByOtherSide(client));
        // Stopping also closes the listener, so new connections are refused.
        assertRefused(Integer.parseInt(serverID));
    }

    @Test
    void releaseResourceStopsEveryServerAndForgetsTheCallback() throws Exception {
        start(null);
        // Saved because the second start overwrites serverID.
        String first = serverID;
        start(null);
        plugin.releaseResource();
        assertRefused(Integer.parseInt(first));
        assertRefused(Integer.parseInt(serverID));
        // The server manager is a singleton, so a null callback there shows that releaseResource
        // cleared it.
        assertNull(SocketServerManager.getInstance().getJsCallback());
    }
}
