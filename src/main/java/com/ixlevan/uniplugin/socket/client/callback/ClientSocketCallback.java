/*
 * Events that a ClientSocket reports to its owner: connect success or failure, received data,
 * write success or failure, and disconnect. SocketClientManager and ServeSocket implement it here.
 */
package com.ixlevan.uniplugin.socket.client.callback;

import com.ixlevan.uniplugin.socket.client.ClientSocket;

import java.io.IOException;

public interface ClientSocketCallback {
 
    
    void onConnectSuc(ClientSocket clientSocket, String ip, int port);

    void onConnectFail(ClientSocket clientSocket, String ip, int port, IOException e);

    void onReceiveData(ClientSocket clientSocket, final byte[] data);
    void onWriteDataSuc(ClientSocket clientSocket,final byte[] data);
    void onWriteDataSucFail(ClientSocket clientSocket,final byte[] data,IOException e);

    void onDisconnect(ClientSocket clientSocket);


}
