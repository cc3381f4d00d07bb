/*
 * Connects this device to remote TCP servers for JS and relays each socket's events back to JS.
 * connect builds a ClientSocket, stores it under its ID and starts it with this object as its
 * ClientSocketCallback. Later calls (isConnected, sendData, disConnect) find the socket by the ID
 * that JS passes back as "serverID". Events become maps from getCallBackBaseInfoMap and go out
 * through the jsCallback given to setJsCallback; each handler drops its event while that callback
 * is null. Connect failures and disconnects take the socket out of the map before JS is told.
 */
package com.ixlevan.uniplugin.socket.client;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.ixlevan.uniplugin.socket.client.callback.ClientSocketCallback;
import com.ixlevan.uniplugin.socket.utils.ByteUtils;
import com.ixlevan.uniplugin.socket.utils.StringUtils;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * client 模式管理
 */
public class SocketClientManager implements ClientSocketCallback {
    /**
     * volatile lets the unlocked first check in getInstance see a fully built instance, while the
     * locked second check stops two racing threads from each building one.
     */
    private static volatile SocketClientManager instance;
    /**
     * Keyed by ClientSocket.getID(). The same ID is what JS passes back as "serverID". Synchronized,
     * since read threads remove their sockets while JS calls in.
     */
    private Map<String, ClientSocket> socketMap = Collections.synchronizedMap(new HashMap<>());
    private static final String serverIDKey = "serverID";
    private SocketClientManager() {}
    
    private UniJSCallback jsCallback;

    public UniJSCallback getJsCallback() {
        return jsCallback;
    }

    public void setJsCallback(UniJSCallback jsCallback) {
        this.jsCallback = jsCallback;
    }
    
    //采用双重检查机制的单例实现
    public static SocketClientManager getInstance() {
        if (instance == null) {
            synchronized (SocketClientManager.class) {
                if (instance == null) {
                    instance = new SocketClientManager();
                }
            }
        }
        return instance;
    }

    /**
     * 连接
     * 
     * @param clientInfo
     */
    public void connect(JSONObject clientInfo) {
        //目标IP
        String ip = clientInfo.getString("ip");
        //目标端口号
        int port = clientInfo.getIntValue("port");
        // Both stay null when absent from clientInfo and are passed on as null; a missing port
        // becomes 0 through getIntValue.
        Integer receiveSize = clientInfo.getInteger("receiveSize");
        Integer connectTimeout = clientInfo.getInteger("connectTimeout");

        ClientSocket clientSocket = new ClientSocket();
        clientSocket.setIp(ip);
        clientSocket.setPort(port);
        String clientSocketID = clientSocket.getID();

        // An earlier socket under the same ID is closed and dropped first, so the map holds at
        // most one socket per ID and later JS calls reach the newest one.
        ClientSocket sameClientSocket = socketMap.get(clientSocketID);
        if (sameClientSocket != null) {
            sameClientSocket.closeSocket();
            socketMap.remove(clientSocketID);
        }
        clientSocket.setReceiveDataDataType(clientInfo);
        clientSocket.setCallback(this);
        // The socket is stored before connect starts, so a failure callback that removes it by ID
        // finds this entry instead of leaving a dead socket behind.
        socketMap.put(clientSocketID, clientSocket);
        clientSocket.connect(ip, port, receiveSize, connectTimeout);
    }

    /**
     * 当前是否已经连接
     * 
     * @param info
     */
    public Map isConnected(JSONObject info) {
        // An unknown or missing serverID gives {isConnected: false} rather than an error.
        String ID = info.getString(serverIDKey);
        boolean isConnected = false;
        ClientSocket clientSocket = socketMap.get(ID);
        if (clientSocket != null) {
            isConnected = clientSocket.isConnected();
        }
        
        Map result = new HashMap();
        result.put("isConnected", isConnected);
        return result;
    }


    /**
     * 发送一串数据
     * 
     * @param sendInfo
     */
    public void sendData(JSONObject sendInfo) {
        // An unknown serverID, or data that getBytesFromJSON cannot turn into bytes, sends nothing
        // and reports nothing to JS.
        String serverID = sendInfo.getString(serverIDKey);
        ClientSocket clientSocket = socketMap.get(serverID);
        if (clientSocket != null) {
            byte[] dataByte = getBytesFromJSON(sendInfo, "data");
            if (dataByte != null) {
                clientSocket.writeData(dataByte);
            }
        }
    }

    /**
     * 断开
     * 
     * @param clientInfo
     */
    public void disConnect(JSONObject clientInfo) {
        // A serverID that is not in the map gives releaseSocket a null, which it ignores.
        String ID = clientInfo.getString(serverIDKey);
        ClientSocket clientSocket = socketMap.get(ID);
        releaseSocket(clientSocket);
    }

    /**
     * 释放
     */
    public void releaseResource() {
        // Closes every socket, then forgets the JS callback, so no events reach JS until
        // setJsCallback is called again.
        // A copy, since each close wakes a read thread that removes its socket from the map.
        for (ClientSocket clientSocket : new ArrayList<>(socketMap.values())) {
            clientSocket.closeSocket();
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
        // and is encoded with charsetName through StringUtils, so dataType 1 with an array gives
        // null. Any other or absent dataType treats a String as hex text for
        // ByteUtils.hexStrToByteArray and a JSONArray as numbers, one byte per element through
        // ByteUtils.intToByte; for example, [1, 2, 255] gives a 3-byte array. Any other value type
        // gives null.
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
     * 接口回调
     */
    @Override
    public void onConnectSuc(ClientSocket clientSocket, String ip, int port) {
        // invokeAndKeepAlive keeps the JS callback usable for later events; the map sent looks
        // like {opt: "onConnectSuc", ip, port, serverID}.
        if(jsCallback != null) {
            Map baseInfo = getCallBackBaseInfoMap(clientSocket, "onConnectSuc");
            jsCallback.invokeAndKeepAlive(baseInfo);
        }
    }

    @Override
    public void onConnectFail(ClientSocket clientSocket, String ip, int port, IOException e) {
        // The socket is released first. The report built next still reads ip, port and ID from the
        // closed socket object, and msg carries the exception text when there is an exception.
        releaseSocket(clientSocket);
        if(jsCallback != null) {
            Map baseInfo = getCallBackBaseInfoMap(clientSocket, "onConnectFail");
            if(e != null) {
                baseInfo.put("msg", e.getMessage());
            }
            jsCallback.invokeAndKeepAlive(baseInfo);
        }
    }

    @Override
    public void onReceiveData(ClientSocket clientSocket, byte[] data) {
        if(jsCallback != null) {
            Map baseInfo = getCallBackBaseInfoMap(clientSocket, "onReceiveData");
            // saveBytesToMap lets the socket put the bytes under "data" in its own receive format;
            // with no socket, the raw array is put as it is.
            if(clientSocket != null) {
                clientSocket.saveBytesToMap(data,baseInfo, "data");
            }else {
                baseInfo.put("data", data);
            }
            jsCallback.invokeAndKeepAlive(baseInfo);
        }
    }

    @Override
    public void onWriteDataSuc(ClientSocket clientSocket, byte[] data) {
        if(jsCallback != null) {
            Map baseInfo = getCallBackBaseInfoMap(clientSocket, "onWriteDataSuc");
            if(clientSocket != null) {
                clientSocket.saveBytesToMap(data,baseInfo, "data");
            }else {
                baseInfo.put("data", data);
            }
            jsCallback.invokeAndKeepAlive(baseInfo);
        }
    }

    @Override
    public void onWriteDataSucFail(ClientSocket clientSocket, byte[] data, IOException e) {
        if(jsCallback != null) {
            Map baseInfo = getCallBackBaseInfoMap(clientSocket, "onWriteDataSucFail");
            if(clientSocket != null) {
                clientSocket.saveBytesToMap(data,baseInfo, "data");
            }else {
                baseInfo.put("data", data);
            }
            jsCallback.invokeAndKeepAlive(baseInfo);
        }
    }

    @Override
    public void onDisconnect(ClientSocket clientSocket) {
        // The socket is closed and removed before JS hears of it, so isConnected for this ID then
        // reports false unless a newer socket has taken the ID.
        releaseSocket(clientSocket);
        if(jsCallback != null) {
            Map baseInfo = getCallBackBaseInfoMap(clientSocket, "onDisconnect");
            jsCallback.invokeAndKeepAlive(baseInfo);
        }
    }

    /**
     * 释放单个socket资源
     * 
     * @param clientSocket
     */
    private void releaseSocket(ClientSocket clientSocket) {
        if (clientSocket != null) {
            String ID = clientSocket.getID();
            clientSocket.closeSocket();
            // A socket replaced by a reconnect to the same ID leaves its successor in the map.
            socketMap.remove(ID, clientSocket);
        }
    }

    /**
     *
     * 当前返回一个基础的对象
     *
     * @param clientSocket
     * @param opt
     * @return
     */
    public Map getCallBackBaseInfoMap(ClientSocket clientSocket, final String opt) {
        // opt is always set; ip, port and serverID are added only for a non-null socket, and
        // serverID is what lets JS match an event to its connection.
        Map resultMap = new HashMap();
        resultMap.put("opt", opt);
        if (clientSocket != null) {
            resultMap.put("ip", clientSocket.getIp());
            resultMap.put("port", clientSocket.getPort());
            resultMap.put(serverIDKey, clientSocket.getID());
        }
        return resultMap;
    }

}
