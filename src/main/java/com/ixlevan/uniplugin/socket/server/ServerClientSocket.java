/*
 * Turns an already accepted Socket into a ClientSocket. setServerSocket fills the inherited
 * socket, ip, port and output stream, turns on TCP_NODELAY and keep-alive, and starts a thread
 * that runs readData with the given receive size. If any of these steps throws, the socket is
 * closed and onConnectFail is sent to its callback.
 */
package com.ixlevan.uniplugin.socket.server;

import com.ixlevan.uniplugin.socket.client.ClientSocket;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

public class ServerClientSocket extends ClientSocket {


    public void setServerSocket(Socket socket, final Integer receiveSize) {
        this.socket = socket;
        try {
            InetAddress inetAddress = socket.getInetAddress();
            if (inetAddress != null) {
                this.ip = inetAddress.getHostAddress();
            }

            port = socket.getPort();
            this.socket.setTcpNoDelay(true);
            this.socket.setKeepAlive(true);
            outputStream = socket.getOutputStream();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    readData(receiveSize);
                }
            }).start();
        } catch (IOException e) {
            e.printStackTrace();
            closeSocket();
            if (getCallback() != null) {
                getCallback().onConnectFail(this, ip, port, e);
            }
        }
    }
}
