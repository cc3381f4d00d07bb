/*
 * Reports the outcome of starting a server socket on a port: the exception on failure, or the
 * server on success.
 */
package com.ixlevan.uniplugin.socket.server.callback;

import com.ixlevan.uniplugin.socket.server.ServeSocket;

import java.io.IOException;

public interface ServerSocketStartCallback {

    void startFail(int port, IOException e);


    void startSuc(ServeSocket serverSocket,int port);
}
