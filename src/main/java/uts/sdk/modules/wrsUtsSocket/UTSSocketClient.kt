/*
 * Runs a single TCP client connection and reports each event to one callback as a JSON object
 * tagged by "opt". connect runs on the io dispatcher: it drops any earlier socket, connects, then
 * starts proceSocket as a second io task, which blocks on reads and forwards the received bytes.
 * The socket field is shared by the connect task, the reader task and callers of sendData or
 * disConnect. onDisconnect checks identity against it, so a reader left over from an older socket
 * does not clear a newer connection. Set onCallback before connect, or early events are lost.
 */
package uts.sdk.modules.wrsUtsSocket

import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSNumber
import io.dcloud.uts.toString_number_nullable

import java.io.DataInputStream
import java.net.InetSocketAddress
import java.net.Socket

open class UTSSocketClient {
	open var callback : ((res: UTSJSONObject) -> Unit)? = null;
	open var socket : Socket? = null;
	/**
	 * Written before connecting, so failure messages and later events still echo the requested
	 * endpoint.
	 */
	open var serverIp: String? = null;
	open var serverPort: Int? = null;
	
	open fun onCallback(handle: (res: UTSJSONObject) -> Unit) {
		this.callback = handle;
	}
	
	open fun connect(params: UTSJSONObject) {
		UTSAndroid.getDispatcher("io").async(fun(arg: Any?){
			// The old reader then fails and reaches onDisconnect; if this task has already stored
			// the new socket by then, that report is suppressed.
			this.disConnect();
			val ip = params.get("ip");
			val port = params.get("port");
			val timeOut = params.get("connectTimeout");
			// With ip or port missing nothing is reported, but the earlier connection is already
			// gone.
			if (ip != null && port != null) {
				try {
					this.serverIp = "${ip.toString_number_nullable(10)}";
					// A port that does not parse as an Int makes toInt throw, which is reported as
					// onConnectFail.
					this.serverPort = "${port.toString_number_nullable(10)}".toInt();
					val socket = Socket();
					// The timeout is in milliseconds, and 0 waits forever. Without it the wait
					// lasts until the OS gives up.
					if (timeOut != null) {
						socket.connect(InetSocketAddress("${ip.toString_number_nullable(10)}", "${port.toString_number_nullable(10)}".toInt()), "${timeOut.toString_number_nullable(10)}".toInt())
					} else {
						socket.connect(InetSocketAddress("${ip.toString_number_nullable(10)}", "${port.toString_number_nullable(10)}".toInt()));
					}
					// Stored only after connect returns, so sendData never sees a socket that is
					// still connecting.
					this.socket = socket;
					// 连接成功
					val msg = UTSJSONObject();
					msg.set("opt", "onConnectSuc");
					msg.set("ip", ip);
					msg.set("port", port);
					if (this.callback != null) {
						this.callback!!(msg);
					}
					// Caps the bytes in each onReceiveData message: a 3000-byte burst with the
					// default of 1024 arrives in at least three messages.
					var cacheSize = 1024;
					val size = params.get("cacheSize");
					if (size != null) {
						cacheSize = "${size.toString_number_nullable(10)}".toInt();
					}
					
					// 阻塞循环进行接收流的操作
					UTSAndroid.getDispatcher("io").async(fun(arg: Any?) {
						this.proceSocket(socket, cacheSize)
					}, null)
				} catch (e: Throwable) {
					// 连接失败
					val msg = UTSJSONObject();
					msg.set("opt", "onConnectFail");
					msg.set("msg", e.message);
					msg.set("ip", ip);
					msg.set("port", port);
					if (this.callback != null) {
						this.callback!!(msg);
					}
				}
			}
		}, null);
	}

	/**
	 * Loops until end of stream, thread interruption or input shutdown.
	 */
	open fun proceSocket(socket: Socket, cacheSize : Int) {
		try {
			socket.setTcpNoDelay(true);
			socket.setKeepAlive(true);
			val reader = DataInputStream(socket.getInputStream());
			val buffer = ByteArray(cacheSize)
			var bytes = 0;
			var run = true;
			// A close from another thread does not end the loop here; it makes the blocked read
			// throw instead.
			while(socket.isInputShutdown() == false && Thread.currentThread().isInterrupted() == false && run) {
				if (run) {
					bytes = reader.read(buffer)
					if (bytes < 0) {
						// 当网络断开时 read 方法不会被堵塞 并且bytes值会小于0
						this.onDisconnect(socket, null);
						run = false;
					} else {
						val datas = UTSArray<Number>();
						for(i in 0 until bytes) {
							// Bytes are signed, so a received 0xFF is reported as -1.
							datas.push(UTSNumber.from(buffer[i]));
						}
						// 接收到数据
						val msg = UTSJSONObject();
						msg.set("opt", "onReceiveData");
						msg.set("data", datas);
						msg.set("ip", this.serverIp);
						msg.set("port", this.serverPort);
						if (this.callback != null) {
							this.callback!!(msg);
						}
					}
				}
			}
		} catch (e: Throwable) {
			//当以下情况是会报错：
			//1.java socket.close()
			//2.服务器断开连接
			onDisconnect(socket, e.message)
		}
	}
	
	/**
	 * Releases the given socket and reports only if it is the current one or no socket is stored.
	 */
	open fun onDisconnect(socket : Socket, message: String?) : Unit {
		releaseSocket(socket);
		if (this.socket === socket) {
			this.socket = null;
		} else if (this.socket != null) {
			// A newer connect has stored its own socket, and that connection is still up.
			return;
		}
		val msg = UTSJSONObject();
		msg.set("opt", "onDisconnect");
		msg.set("ip", this.serverIp);
		msg.set("port", this.serverPort);
		msg.set("msg", message);
		if (this.callback != null) {
			this.callback!!(msg);
		}
	}
	
	/**
	 * Emits no event itself; the reader's failing read leads to onDisconnect, which reports it.
	 */
	open fun disConnect() : Unit {
		// Read once, since a reader thread may set the field to null at any time.
		val socket = this.socket;
		if (socket != null) {
			releaseSocket(socket);
			this.socket = null;
		}
	}
	
	/**
	 * Does nothing when there is no socket or no data. Runs on the caller's thread, so the write
	 * may block.
	 */
	open fun sendData(params: UTSJSONObject) : Unit {
		if (this.socket != null) {
			val data = params.get("data");
			if (data != null) {
				val array = data as UTSArray<Number>;
				val length = array.getLength().toInt();
				val bytes = ByteArray(length);
				for(i in 0 until length) {
					// toByte keeps only the low 8 bits, so 255 is sent as 0xFF and 300 as 44.
					bytes.set(i, array.get(i)!!.toByte());
				}
				try {
					// If a reader nulls the field after the check above, the !! throws inside this
					// try and is reported as sendDataFail. The caller's id is echoed in both
					// results so replies can be matched to requests.
					this.socket!!.getOutputStream().write(bytes);
					this.socket!!.getOutputStream().flush();
					
					val msg = UTSJSONObject();
					msg.set("opt", "sendDataSuc");
					msg.set("id", params.get("id"));
					msg.set("ip", this.serverIp);
					msg.set("port", this.serverPort);
					if (this.callback != null) {
						this.callback!!(msg);
					}
				} catch(e: Throwable) {
					val msg = UTSJSONObject();
					msg.set("opt", "sendDataFail");
					msg.set("msg", e.message);
					msg.set("id", params.get("id"));
					msg.set("ip", this.serverIp);
					msg.set("port", this.serverPort);
					if (this.callback != null) {
						this.callback!!(msg);
					}
				}
			}
		}
	}
}
