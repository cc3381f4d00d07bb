/*
 * Holds one TCP client connection. connect opens the socket, starts a reader thread that passes
 * each chunk it reads to the ClientSocketCallback, and reports success or failure. writeData sends
 * bytes on the caller's thread. The caller and the reader share the socket, streams and thread
 * fields. closeSocket and onDisconnect take the instance lock, so a reader left over from an old
 * socket cannot close a newer one. saveBytesToMap formats received bytes using the type and
 * charset last given to setReceiveDataDataType.
 */
package com.ixlevan.uniplugin.socket.client;

import com.alibaba.fastjson.JSONObject;
import com.ixlevan.uniplugin.socket.client.callback.ClientSocketCallback;
import com.ixlevan.uniplugin.socket.utils.ByteUtils;
import com.ixlevan.uniplugin.socket.utils.StringUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Map;

/**
 * socket客户端socket
 */
public class ClientSocket {
    /**
     * This is null before connect and after closeSocket, and the read loop stops once it is null.
     */
    protected Socket socket = null;
    protected OutputStream outputStream;
    /**
     * The read thread creates this, not connect, so it stays null until that thread starts.
     */
    protected DataInputStream dataInputStream;
    /**
     * These hold the target of the last connect and are used by getID. setIp and setPort change
     * them without reconnecting.
     */
    protected String ip = "";
    protected int port;
    /**
     * Each call site skips the callback when it is null, so events are simply dropped if none is
     * set.
     */
    private ClientSocketCallback callback;
    /**
     * This is the reader for the current socket. It is replaced on each connect, and closeSocket
     * interrupts and clears it.
     */
    private Thread readThread;

    /**
     * 接收消息数据的类型
     * -1:不做转换
     * 0:hex
     * 1:String
     */
    private int receiveDataType = -1;

    /**
     * 接收数据 返回的字符编码
     */
    private String receiveDataCharsetName;

    /**
     * 连接
     *
     * @param ip          地址ip
     * @param port        端口
     * @param receiveSize 接收数据最大字节
     * @param timeout     超时时间 null为不设置
     */
    public void connect(String ip, int port, final Integer receiveSize, Integer timeout) {
        try {
            this.ip = ip;
            this.port = port;
            // Reconnecting on the same object first tears down the old socket and its reader, so
            // an instance has at most one connection.
            if (socket != null) {
                closeSocket();
            }
            socket = new Socket();
            // The timeout is in milliseconds, as Socket.connect expects.
            if (timeout != null) {
                socket.connect(new InetSocketAddress(this.ip, this.port), timeout);
            } else {
                socket.connect(new InetSocketAddress(this.ip, this.port));
            }
            // Turns off Nagle's algorithm so small writes go out at once, and turns on TCP
            // keep-alive probes.
            socket.setTcpNoDelay(true);
            socket.setKeepAlive(true);
            //获取socket的数据输出流
            this.outputStream = socket.getOutputStream();

            //读取数据 必须新开线程来读 防止阻塞
            if (readThread != null) {
                if (!readThread.isInterrupted()) {
                    readThread.interrupt();
                }
                readThread = null;
            }
            // The reader reads the socket field when it starts, so it picks up the socket created
            // just above.
            readThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    readData(receiveSize);
                }
            });
            readThread.start();
            // Success is reported only after the reader has started, so onReceiveData may run
            // before or after onConnectSuc.
            if (callback != null) {
                callback.onConnectSuc(this, this.ip, this.port);
            }

        } catch (IOException e) {
            e.printStackTrace();
            // Closing discards the half-built socket, so isConnected reports false and a retry
            // starts from nothing.
            closeSocket();
            if (callback != null) {
                callback.onConnectFail(this, this.ip, this.port, e);
            }
        }
    }

    /**
     * 判断是否已经连接
     */
    public boolean isConnected() {
        // Socket.isConnected does not turn false when the peer hangs up, so this returns false
        // only once closeSocket has cleared the field.
        if (socket != null) {
            return socket.isConnected();
        }
        return false;
    }

    /**
     * A staging buffer that is reset after every callback, so it never holds more than one read.
     */
    protected ByteArrayOutputStream byteArrayOutputStream;

    /**
     * 阻塞读取 server返回的消息
     */
    protected void readData(Integer receiveSize) {
        if (socket == null) {
            return;
        }
        // Records which socket this thread serves, so onDisconnect can tell it apart from a socket
        // that a later connect has put in place.
        Socket readSocket = socket;
        try {
            InputStream inputStream = socket.getInputStream();
            dataInputStream = new DataInputStream(inputStream);
            byte[] data;
            // The buffer size limits what one callback receives. With the default of 1024, 3000
            // bytes from the server arrive as at least three onReceiveData calls.
            if (receiveSize != null) {
                data = new byte[receiveSize];
            } else {
                data = new byte[1024];
            }
            int length = -1;
            byteArrayOutputStream = new ByteArrayOutputStream();
            //socket没有close那么一直循环
            while (socket != null && !socket.isInputShutdown() && dataInputStream != null) {
                // The interrupt flag is checked only between reads. A read that is already blocked
                // waits for data, end of stream or a socket error.
                if (Thread.currentThread().isInterrupted()) {
                    return;
                }
                length = dataInputStream.read(data);
                // When this is still the current socket, onDisconnect sets the field to null, and
                // the loop condition then exits.
                if (length < 0) {
                    //读到流的末尾 说明服务端已断开
                    onDisconnect(readSocket);
                } else {
                    // This is null if closeSocket ran on another thread, in which case the chunk
                    // is dropped.
                    if (byteArrayOutputStream != null) {
                        byteArrayOutputStream.write(data, 0, length);
                        // toByteArray copies only the bytes just written, so the callback gets an
                        // array exactly as long as the chunk.
                        byte[] msg = byteArrayOutputStream.toByteArray();
                        if (callback != null) {
                            callback.onReceiveData(this, msg);
                        }
                        byteArrayOutputStream.reset();
                    }
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            // A disConnect during a blocked read ends that read with an exception or end of
            // stream, and both paths lead to onDisconnect.
            onDisconnect(readSocket);
        }
    }


    /**
     * 断开连接
     */
    public void disConnect() {
        // No callback fires here. When the reader's read ends, onDisconnect finds socket already
        // null and reports the disconnect from there.
        closeSocket();
    }

    /**
     * 服务端断开后的处理
     */
    private void onDisconnect(Socket readSocket) {
        // There are three cases. If the socket is still the one this thread read, close it and
        // report. If a newer socket is in place, return silently. If socket is already null, for
        // example after disConnect, only report.
        synchronized (this) {
            if (socket == readSocket) {
                closeSocket();
            } else if (socket != null) {
                // A connect since then has put a new socket in place of the one this thread read.
                return;
            }
        }
        if (callback != null) {
            callback.onDisconnect(this);
        }
    }

    /**
     * 向服务端发送数据
     */
    public void writeData(byte[] msg) {
        // outputStream is set by connect and never cleared by closeSocket. So this skips only
        // before the first connect, and writes after a close fail in the catch instead.
        if (outputStream == null) {
            return;
        }
        if (msg == null) {
            return;
        }
        try {
            // This runs on the caller's thread and can block until the socket accepts the bytes.
            outputStream.write(msg);
            outputStream.flush();
            if (callback != null) {
                callback.onWriteDataSuc(this, msg);
            }
        } catch (IOException e) {
            // A write failure is reported but leaves the connection open. Teardown is left to the
            // reader or to disConnect.
            e.printStackTrace();
            if (callback != null) {
                callback.onWriteDataSucFail(this, msg, e);
            }
        }
    }

    /**
     * 断开socket连接
     */
    public synchronized void closeSocket() {
        // Each step has its own try, so one failure does not skip the rest. Afterwards every field
        // is null, so a repeated call does nothing. Synchronized because the read thread's
        // onDisconnect checks which socket is current and closes it under the same lock.
        if (socket != null) {
            try {
                if (!socket.isInputShutdown()) {
                    // Input is shut down first, after which reads on this socket return end of
                    // stream.
                    socket.shutdownInput();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (!socket.isOutputShutdown()) {
                    socket.shutdownOutput();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (!socket.isClosed()) {
                    socket.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The field is cleared even if one of the close steps above threw.
            socket = null;
        }
        if (dataInputStream != null) {
            try {
                dataInputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            dataInputStream = null;
        }
        if (byteArrayOutputStream != null) {
            try {
                byteArrayOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            byteArrayOutputStream = null;
        }
        // When onDisconnect calls this from the reader, readThread is the current thread, so the
        // reader interrupts itself.
        if (readThread != null) {
            if (!readThread.isInterrupted()) {
                readThread.interrupt();
            }
            readThread = null;
        }
    }

    public ClientSocketCallback getCallback() {
        return callback;
    }

    public void setCallback(ClientSocketCallback callback) {
        this.callback = callback;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }
    /**
     * 设置 接收数据数据类型
     */
    public void setReceiveDataDataType(JSONObject data) {
        // Reads the keys dataType and charsetName; a null object changes nothing.
        if (data != null) {
            setReceiveDataDataType(data.getInteger("dataType"),data.getString("charsetName"));
        }
    }

    /**
     * 设置 接收数据数据类型
     *
     * @param receiveDataDataType 接收数据数据类型
     */
    public void setReceiveDataDataType(Integer receiveDataDataType, String receiveDataCharsetName) {
        // A null type keeps the previous one. A null or empty charset keeps the previous charset,
        // so once set it cannot be cleared through this method.
        if (receiveDataDataType != null) {
            this.receiveDataType = receiveDataDataType;
        }
        // 指定了字符编码时保存 用于类型 1 转换为字符串
        if (receiveDataCharsetName != null && receiveDataCharsetName.length() > 0) {
            this.receiveDataCharsetName = receiveDataCharsetName;
        }
    }

    public void saveBytesToMap(byte[] data, Map m, String key) {
        if (data != null) {
            // Type 0 stores the result of ByteUtils.hexToStr. Type 1 stores the text from
            // StringUtils.byteToString with the saved charset, which is null if none was ever set.
            // Any other value, including the default of -1, stores the raw array. Null data leaves
            // the map unchanged.
            switch (receiveDataType) {
                case 0:
                    m.put(key, ByteUtils.hexToStr(data));
                    break;
                case 1:
                    m.put(key, StringUtils.byteToString(data, receiveDataCharsetName));
                    break;
                default:
                    m.put(key, data);
                    break;
            }
        }
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public Socket getSocket() {
        return socket;
    }

    /**
     * The ID is built from the current ip and port, so host dev on port 9100 gives dev_9100.
     * Calling setIp or setPort changes it.
     */
    public String getID() {
        return ip + "_" + port;
    }
}
