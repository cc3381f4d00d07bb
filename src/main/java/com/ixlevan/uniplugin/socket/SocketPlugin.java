/*
 * Exposes the socket client to uni-app JavaScript as a module, passing each call to the object
 * SocketClientManager.getInstance() returns. Every method is marked to run off the UI thread, and
 * only connect also moves its work to a thread of its own.
 */
package com.ixlevan.uniplugin.socket;

import com.alibaba.fastjson.JSONObject;
import com.ixlevan.uniplugin.socket.client.SocketClientManager;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Map;

public class SocketPlugin extends UniModule {

    /**
     * The callback goes to the manager, not to this module instance, so it is the one the manager
     * holds for its connections.
     */
    @UniJSMethod(uiThread = false)
    public void setCallback(UniJSCallback callback) {
        SocketClientManager.getInstance().setJsCallback(callback);
    }

    @UniJSMethod(uiThread = false)
    public void connect(final JSONObject options) {
        // connect returns to JavaScript at once and has no return value, so the connection attempt
        // finishes after the call has already come back.
        new Thread(new Runnable() {
            @Override
            public void run() {
                SocketClientManager.getInstance().connect(options);
            }
        }).start();
    }

    @UniJSMethod(uiThread = false)
    public void sendData(JSONObject options) {
        SocketClientManager.getInstance().sendData(options);
    }

    /**
     * This call is synchronous: the manager's map is handed straight back to the JavaScript caller
     * as the result.
     */
    @UniJSMethod(uiThread = false)
    public Map isConnected(JSONObject options) {
        return SocketClientManager.getInstance().isConnected(options);
    }

    @UniJSMethod(uiThread = false)
    public void disConnect(JSONObject options) {
        SocketClientManager.getInstance().disConnect(options);
    }



    @UniJSMethod(uiThread = false)
    public void releaseResource() {
        SocketClientManager.getInstance().releaseResource();
    }

}
