/*
 * Singleton bridge between JS and any number of ServeSocket listeners, keyed by their port text.
 * startServer builds a ServeSocket with this object as its ServerSocketCallback and reports the
 * start result once through the callback passed in. Later client events go through the kept-alive
 * jsCallback set by setJsCallback, each tagged with opt and the server and client fields.
 * sendData, disConnect, isRunning and stopServer find servers by "serverID" and, where needed,
 * clients by "clientID". releaseResource stops every server and drops jsCallback.
 */
package com.ixlevan.uniplugin.socket.server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixlevan.uniplugin.socket.client.ClientSocket;
import com.ixlevan.uniplugin.socket.server.callback.ServerSocketCallback;
import com.ixlevan.uniplugin.socket.server.callback.ServerSocketStartCallback;
import com.ixlevan.uniplugin.socket.utils.ByteUtils;
import com.ixlevan.uniplugin.socket.utils.NetUtils;
import com.ixlevan.uniplugin.socket.utils.StringUtils;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * server管理
 */
public class SocketServerManager implements ServerSocketCallback {
    /**
     * volatile lets the unlocked first check in getInstance see a fully built instance; the locked
     * second check stops two threads from each creating one.
     */
    private static volatile SocketServerManager instance;
    /**
     * Keyed by ServeSocket.getID(), the port as text, so JS uses that string as "serverID".
     * Synchronized, since listener threads add their servers while JS calls in.
     */
    private Map<String, ServeSocket> socketMap = Collections.synchronizedMap(new HashMap<>());
    private static final String clientIDKey = "clientID";
    private static final String serverIDKey = "serverID";

    private SocketServerManager() {
    }

    private UniJSCallback jsCallback;

    public UniJSCallback getJsCallback() {
        return jsCallback;
    }

    public void setJsCallback(UniJSCallback jsCallback) {
        this.jsCallback = jsCallback;
    }

    //采用双重检查机制的单例实现
    public static SocketServerManager getInstance() {
        if (instance == null) {
            synchronized (SocketServerManager.class) {
                if (instance == null) {
                    instance = new SocketServerManager();
                }
            }
        }
        return instance;
    }

    /**
     * 开启server
     *
     * @param clientInfo
     * @param callback
     */
    public void startServer(final JSONObject clientInfo, final UniJSCallback callback) {
        //开启server
        int port = clientInfo.getIntValue("port");
        //读取的数据类型
        Integer dataTypeValue = clientInfo.getInteger("dataType");
        String charsetName = clientInfo.getString("charsetName");
        Integer receiveSize = clientInfo.getInteger("receiveSize");

        // With this object as callback, every later client event of this server comes back through
        // the on* methods below.
        final ServeSocket serverSocket = new ServeSocket();
        serverSocket.setCallback(this);
        serverSocket.startServer(port, dataTypeValue, charsetName, receiveSize, new ServerSocketStartCallback() {
            @Override
            public void startSuc(ServeSocket socket, int port) {
                // Runs on the listener thread once the port is bound. The server is registered
                // only now, so a failed start never enters the map.
                String serverSocketID = serverSocket.getID();
                socketMap.put(serverSocketID, serverSocket);
                // invoke answers this start request once, e.g. {port: 8080, flag: true, serverID:
                // "8080", ip}; ip is added only when NetUtils finds a local address.
                if (callback != null) {
                    Map resultMap = new HashMap();
                    resultMap.put("port", port);
                    resultMap.put("flag", true);
                    resultMap.put(serverIDKey, serverSocketID);
                    InetAddress inetAddress = NetUtils.getLocalIPAddress();
                    if (inetAddress != null) {
                        resultMap.put("ip", inetAddress.getHostAddress());
                    }
                    callback.invoke(resultMap);
                }
            }

            @Override
            public void startFail(int port, IOException e) {
                // Reached when binding fails, or when accept fails while the listener is still
                // open; the map carries flag false and msg from the exception.
                if (callback != null) {
                    Map resultMap = new HashMap();
                    resultMap.put("port", port);
                    resultMap.put("flag", false);
                    if (e != null) {
                        resultMap.put("msg", e.getMessage());
                    }
                    callback.invoke(resultMap);
                }
            }
        });

    }

    /**
     * 结束server
     * @param clientInfo
     */
    public void stopServer(JSONObject clientInfo) {
        // Closes the listener and its clients and removes the server, so the port is free for a
        // new startServer; an unknown serverID does nothing.
        String serverID = clientInfo.getString(serverIDKey);
        releaseSocket(serverID);

    }

    /**
     * 发送一串数据
     *
     * @param sendInfo
     */
    public void sendData(JSONObject sendInfo) {
        // Example: {serverID: "8080", clientID, data: "0A0B"} with no dataType takes the hex path,
        // and the bytes go to that client through ServeSocket.writeData. A missing server or null
        // bytes sends nothing.
        String serverID = sendInfo.getString(serverIDKey);
        String clientID = sendInfo.getString(clientIDKey);
        ServeSocket serverSocket = socketMap.get(serverID);
        byte[] dataByte = getBytesFromJSON(sendInfo, "data");
        if (serverSocket != null && dataByte != null) {
            serverSocket.writeData(clientID, dataByte);
        }
    }
    /**
     * 是否已经开启server
     *
     * @param info
     */
    public Map isRunning(JSONObject info) {
        // A server is in the map only after startSuc, so a pending or failed start reports false,
        // as does an unknown ID.
        String serverID = info.getString(serverIDKey);
        boolean isRunning = false;
        ServeSocket serverSocket = socketMap.get(serverID);
        if (serverSocket != null) {
            isRunning = serverSocket.isRuning();
        }
        Map result = new HashMap();
        result.put("isRunning", isRunning);
        return result;
    }
    /**
     * 断开客户端连接
     *
     * @param info
     */
    public void disConnect(final JSONObject info) {
        String clientID = info.getString(clientIDKey);
        String serverID = info.getString(serverIDKey);
        ServeSocket serverSocket = socketMap.get(serverID);
        if (serverSocket != null) {
            // ServeSocket closes and removes that client, and ignores a clientID it does not hold.
            serverSocket.disConnect(clientID);
        }
    }


    /**
     * 释放
     */
    public void releaseResource() {
        // The copy is taken under the map's lock, so a listener thread adding its server in
        // startSuc cannot break this loop.
        for (ServeSocket serverSocket : new ArrayList<>(socketMap.values())) {
            serverSocket.stopServer();
        }
        socketMap.clear();
        if (jsCallback != null) {
            jsCallback = null;
        }
    }

    /**
     * dataKey对应一个数组 他是 byte
     *
     * @param params
     * @return
     */
    private byte[] getBytesFromJSON(JSONObject params, final String dataKey) {
        // Returns null when the key is missing. dataType 1 means text: only a String is accepted
        // and is encoded with charsetName through StringUtils, so dataType 1 with a JSONArray
        // gives null and nothing is sent. Otherwise a String is hex text for
        // ByteUtils.hexStrToByteArray and a JSONArray becomes one byte per element through
        // ByteUtils.intToByte; e.g. [1, 2, 255] gives 3 bytes. Other types give null.
        byte[] bytes = null;
        Object tempData = params.get(dataKey);
        if (tempData == null) {
            return bytes;
        }
        Integer dataType = params.getInteger("dataType");
        int dataTypeNumber = -1;
        if (dataType != null) {
            dataTypeNumber = dataType.intValue();
        }
        if (dataTypeNumber == 1) {
            byte[] dataByte = null;

            if (tempData instanceof String) {
                dataByte = StringUtils.stringToByte((String)tempData, params.getString("charsetName"));
            }
            return dataByte;
        }

        if (tempData != null) {
            if (tempData instanceof String) {
                String hexStr = (String)tempData;
                bytes = ByteUtils.hexStrToByteArray(hexStr);
            }
            //数组
            else if (tempData instanceof JSONArray) {
                JSONArray dataArray = (JSONArray)tempData;
                int size = dataArray.size();
                bytes = new byte[size];
                for (int i = 0; i < size; i++) {
                    bytes[i] = ByteUtils.intToByte(dataArray.getIntValue(i));
                }
            }
        }
        return bytes;
    }

    /**
     * 释放单个socket资源
     *
     * @param serverSocketID
     */
    private void releaseSocket(String serverSocketID) {
        ServeSocket serverSocket = socketMap.get(serverSocketID);
        if (serverSocket != null) {
            releaseSocket(serverSocket, serverSocketID);
        }
    }

    /**
     * 释放单个socket资源
     *
     * @param serverSocket
     */
    private void releaseSocket(ServeSocket serverSocket, String serverSocketID) {
        // Stops the listener and its clients, then drops the entry under the ID that JS supplied.
        if (serverSocket != null) {
            serverSocket.stopServer();
            serverSocket.releaseResource();
            socketMap.remove(serverSocketID);
        }
    }


    @Override
    public void onAcceptNewClient(ServeSocket serverSocket, ClientSocket clientSocket) {
        // Called on the listener thread after the client is stored, so JS can already send to the
        // clientID it receives here.
        if (jsCallback != null) {
            Map baseInfoMap = getCallBackBaseInfoMap(serverSocket, clientSocket, "onAcceptNewClient");
            jsCallback.invokeAndKeepAlive(baseInfoMap);
        }

    }

    @Override
    public void onDisconnect(ServeSocket serverSocket, ClientSocket clientSocket) {
        if (jsCallback != null) {
            Map baseInfoMap = getCallBackBaseInfoMap(serverSocket, clientSocket, "onDisconnect");
            jsCallback.invokeAndKeepAlive(baseInfoMap);
        }
    }

    @Override
    public void onReceiveData(ServeSocket serverSocket, ClientSocket clientSocket, byte[] data) {
        // Runs on the client's read thread; saveBytesToMap renders the bytes using the dataType
        // and charsetName given to startServer.
        if (jsCallback != null) {
            Map baseInfoMap = getCallBackBaseInfoMap(serverSocket, clientSocket, "onReceiveData");
            clientSocket.saveBytesToMap(data, baseInfoMap, "data");
            jsCallback.invokeAndKeepAlive(baseInfoMap);
        }
    }

    @Override
    public void onWriteDataSuc(ServeSocket serverSocket, ClientSocket clientSocket, byte[] data) {
        if (jsCallback != null) {
            Map baseInfoMap = getCallBackBaseInfoMap(serverSocket, clientSocket, "onWriteDataSuc");
            clientSocket.saveBytesToMap( data, baseInfoMap, "data");
            jsCallback.invokeAndKeepAlive(baseInfoMap);
        }

    }

    @Override
    public void onWriteDataSucFail(ServeSocket serverSocket, ClientSocket clientSocket, byte[] data, IOException e) {
        if (jsCallback != null) {
            Map baseInfoMap = getCallBackBaseInfoMap(serverSocket, clientSocket, "onWriteDataSucFail");
            clientSocket.saveBytesToMap( data,baseInfoMap, "data");
            jsCallback.invokeAndKeepAlive(baseInfoMap);
        }
    }


    /**
     * 返回回调的基础信息
     *
     * @param serverSocket
     * @param clientSocket
     * @param opt
     * @return
     */
    public Map getCallBackBaseInfoMap(ServeSocket serverSocket, ClientSocket clientSocket, final String opt) {
        // Example for a server on 8080: {opt, port: 8080, serverID: "8080", clientIp, clientPort,
        // clientID}. port is the listening port and clientPort is the remote one; each group of
        // fields is added only when its object is non-null.
        Map resultMap = new HashMap();
        if (opt != null) {
            resultMap.put("opt", opt);
        }
        if (serverSocket != null) {
            resultMap.put("port", serverSocket.getPort());
            resultMap.put(serverIDKey, serverSocket.getID());
        }
        if (clientSocket != null) {
            resultMap.put("clientIp", clientSocket.getIp());
            resultMap.put("clientPort", clientSocket.getPort());
            resultMap.put(clientIDKey, clientSocket.getID());
        }

        return resultMap;
    }
}
