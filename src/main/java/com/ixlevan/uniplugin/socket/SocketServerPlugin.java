/*
 * Exposes the socket server to uni-app JavaScript as a module, passing each call to
 * SocketServerManager.getInstance() on the calling thread. No method here starts a thread of its
 * own, so each call lasts as long as the manager's matching method does.
 */
package com.ixlevan.uniplugin.socket;

import com.alibaba.fastjson.JSONObject;
import com.ixlevan.uniplugin.socket.server.SocketServerManager;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Map;

public class SocketServerPlugin extends UniModule {

    /**
     * Stores a standing callback in the manager, apart from the one that startServer receives with
     * each call.
     */
    @UniJSMethod(uiThread = false)
    public void setCallback(UniJSCallback callback) {
        SocketServerManager.getInstance().setJsCallback(callback);
    }

    /**
     * Unlike the client module's connect, this runs on the calling thread, so it returns only
     * after the manager's startServer returns. The per-call callback is passed on unchanged.
     */
    @UniJSMethod(uiThread = false)
    public void startServer(JSONObject options, UniJSCallback callback) {
        SocketServerManager.getInstance().startServer(options, callback);
    }

    @UniJSMethod(uiThread = false)
    public void stopServer(JSONObject options) {
        SocketServerManager.getInstance().stopServer(options);
    }

    /**
     * This call is synchronous: the manager's map is returned directly to the JavaScript caller.
     */
    @UniJSMethod(uiThread = false)
    public Map isRunning(JSONObject options) {
        return SocketServerManager.getInstance().isRunning(options);
    }

    @UniJSMethod(uiThread = false)
    public void sendData(JSONObject options) {
        SocketServerManager.getInstance().sendData(options);
    }

    @UniJSMethod(uiThread = false)
    public void disConnect(JSONObject options) {
        SocketServerManager.getInstance().disConnect(options);
    }

    @UniJSMethod(uiThread = false)
    public void releaseResource() {
        SocketServerManager.getInstance().releaseResource();
    }

}
