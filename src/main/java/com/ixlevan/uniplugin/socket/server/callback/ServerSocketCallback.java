/*
 * Declares the events a listener gets from a server socket: bytes received from a client, success
 * or failure of a write to a client, a client disconnecting and a new client being accepted.
 */
package com.ixlevan.uniplugin.socket.server.callback;

import com.ixlevan.uniplugin.socket.client.ClientSocket;
import com.ixlevan.uniplugin.socket.server.ServeSocket;

import java.io.IOException;

public interface ServerSocketCallback {

    void onReceiveData(ServeSocket serverSocket, ClientSocket clientSocket, byte[] buffer);

    void onWriteDataSuc(ServeSocket serverSocket, ClientSocket clientSocket, byte[] buffer);

    /**
     * Failure passes the same buffer and the IOException raised.
     */
    void onWriteDataSucFail(ServeSocket serverSocket, ClientSocket clientSocket, byte[] buffer, IOException e);

    void onDisconnect(ServeSocket serverSocket, ClientSocket clientSocket);



    void onAcceptNewClient(ServeSocket serverSocket,ClientSocket clientSocket);
}
