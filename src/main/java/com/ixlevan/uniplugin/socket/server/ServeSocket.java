/*
 * Runs one TCP listener on a port on its own thread. Each accepted connection is wrapped in a
 * ServerClientSocket and stored under that socket's ID. As each client's ClientSocketCallback, it
 * forwards the client's events, tagged with itself, to a ServerSocketCallback. stopServer closes
 * the listener, which ends the accept loop, and closes every client; writeData and disConnect look
 * clients up by ID.
 */
package com.ixlevan.uniplugin.socket.server;

import com.ixlevan.uniplugin.socket.client.ClientSocket;
import com.ixlevan.uniplugin.socket.client.callback.ClientSocketCallback;
import com.ixlevan.uniplugin.socket.server.callback.ServerSocketCallback;
import com.ixlevan.uniplugin.socket.server.callback.ServerSocketStartCallback;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ServeSocket implements ClientSocketCallback {
    private int port;

    /**
     * The port is stored before the thread starts, so getID and getPort work at once. The outcome
     * is reported on the listener thread: startSuc after binding, and startFail when binding fails
     * or when accept fails while the listener is still open.
     */
    public void startServer(final int port, final Integer dataTypeValue, final String charsetName, final Integer receiveSize, final ServerSocketStartCallback callback) {
        this.port = port;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A listener and clients left from an earlier call on this object are closed
                // first, so a second startServer replaces the first.
                stopServer();
                // This thread's own listener: stopServer on another thread may null the field at
                // any time.
                ServerSocket serverSocket = null;
                try {
                    serverSocket = new ServerSocket(port);
                    // Published to the field so that stopServer and isRuning on other threads can
                    // reach it.
                    ServeSocket.this.serverSocket = serverSocket;
                    if (callback != null) {
                        callback.startSuc(ServeSocket.this, port);
                    }
                    // The loop ends when stopServer closes the listener. accept then throws, and
                    // stopServer has already closed the clients.
                    while (serverSocket != null && !serverSocket.isClosed()) {
                        Socket socket = serverSocket.accept();
                        ServerClientSocket serverClientSocket = new ServerClientSocket();
                        serverClientSocket.setReceiveDataDataType(dataTypeValue, charsetName);
                        serverClientSocket.setCallback(ServeSocket.this);
                        // The data type and callback are set before setServerSocket, which starts
                        // the client's read thread, so the first events already see them.
                        serverClientSocket.setServerSocket(socket, receiveSize);
                        String clientSocketID = serverClientSocket.getID();
                        socketMap.put(clientSocketID, serverClientSocket);
                        onAcceptNewClient(serverClientSocket);
                    }

                } catch (IOException e) {
                    e.printStackTrace();
                    // A closed listener means stopServer ended the loop, so this returns quietly.
                    // Example: stopServer closes the listener, the blocked accept throws, isClosed
                    // is true, and the method returns.
                    if (serverSocket != null && serverSocket.isClosed()) {
                        return;
                    }
                    // Otherwise, for example when new ServerSocket(port) throws because the port
                    // is taken, serverSocket is still null, so the clients are released and
                    // startFail is reported.
                    releaseResource();
                    if (callback != null) {
                        callback.startFail(port, e);
                    }
                }
            }
        }).start();
    }

    /**
     * The port as decimal text, e.g. 8080 gives "8080"; two servers on one port would share an ID.
     */
    public String getID() {
        return "" + port;
    }

    public boolean isRuning() {
        boolean runing = false;
        // The field is read once into a local because stopServer may set it to null at any moment.
        ServerSocket serverSocket = this.serverSocket;
        if (serverSocket != null) {
            runing = !serverSocket.isClosed();
        }
        return runing;
    }

    private ServerSocket serverSocket;

    public void stopServer() {
        ServerSocket serverSocket = this.serverSocket;
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Nulled after closing so isRuning and a later stopServer see no listener.
            this.serverSocket = null;
        }
        releaseResource();
    }

    public void releaseResource() {
        // A copy, since each close wakes a read thread that removes its client from the map.
        for (ClientSocket clientSocket : new ArrayList<>(socketMap.values())) {
            clientSocket.closeSocket();
        }
        socketMap.clear();
    }

    // Synchronized, since the accept thread, each client's read thread and JS all use it.
    private Map<String, ServerClientSocket> socketMap = Collections.synchronizedMap(new HashMap<>());

    private ServerSocketCallback callback;

    private void onAcceptNewClient(ClientSocket clientSocket) {
        if (callback != null) {
            callback.onAcceptNewClient(this, clientSocket);
        }
    }

    /**
     * A clientID that is not held here is ignored without a report.
     */
    public void writeData(final String clientID, final byte[] data) {
        ServerClientSocket clientSocket = socketMap.get(clientID);
        if (clientSocket != null) {
            clientSocket.writeData(data);
        }
    }

    public void disConnect(String clientID) {
        ServerClientSocket clientSocket = socketMap.get(clientID);
        releaseSocket(clientSocket);
    }

    /**
     * Accepted sockets are already connected, so there is nothing to forward; a setup failure in
     * setServerSocket lands in the empty onConnectFail below.
     */
    @Override
    public void onConnectSuc(ClientSocket clientSocket, String ip, int port) {

    }

    @Override
    public void onConnectFail(ClientSocket clientSocket, String ip, int port, IOException e) {

    }

    @Override
    public void onDisconnect(ClientSocket clientSocket) {
        // The client is closed and removed before the callback runs, so the callback cannot reach
        // it through writeData any more.
        releaseSocket(clientSocket);
        if (callback != null) {
            callback.onDisconnect(this, clientSocket);
        }

    }

    @Override
    public void onReceiveData(ClientSocket clientSocket, byte[] data) {
        if (callback != null) {
            callback.onReceiveData(this, clientSocket, data);
        }
    }

    @Override
    public void onWriteDataSuc(ClientSocket clientSocket, byte[] data) {
        if (callback != null) {
            callback.onWriteDataSuc(this, clientSocket, data);
        }
    }

    @Override
    public void onWriteDataSucFail(ClientSocket clientSocket, byte[] data, IOException e) {
        if (callback != null) {
            callback.onWriteDataSucFail(this, clientSocket, data, e);
        }
    }

    public ServerSocketCallback getCallback() {
        return callback;
    }

    public void setCallback(ServerSocketCallback callback) {
        this.callback = callback;
    }

    public int getPort() {
        return port;
    }

    /**
     * The entry is removed only when the client is a ServerClientSocket, the only type this class
     * stores.
     */
    private void releaseSocket(ClientSocket clientSocket) {
        if (clientSocket != null) {
            clientSocket.closeSocket();

            if (clientSocket instanceof ServerClientSocket) {
                ServerClientSocket serverClientSocket = (ServerClientSocket) clientSocket;
                socketMap.remove(serverClientSocket.getID());
            }
        }
    }

}
