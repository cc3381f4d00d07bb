/*
 * Runs a TCP server that reports every event to one callback as a JSON object tagged by its "opt"
 * field. start binds the port and runs an accept loop on the io dispatcher, and it gives each
 * client its own read loop. Each read loop forwards every chunk it receives as an array of byte
 * values. Connected clients live in socketMap under the key from getID: sendData looks them up
 * there, and disconnect or stop removes them. Set the callback with onCallback before start, or
 * the onStartSuc event is lost.
 */
package uts.sdk.modules.wrsUtsSocket

import io.dcloud.uts.Map
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.UTSNumber
import io.dcloud.uts.toString_number_nullable
import java.io.DataInputStream
import java.net.ServerSocket
import java.net.Socket

open class UTSSocketServer {
	var callback: ((resp: UTSJSONObject) -> Unit)? = null
	fun onCallback(handle: (resp: UTSJSONObject) -> Unit) {
		this.callback = handle
	}
	
	var serverSocket: ServerSocket? = null
	var socketMap: Map<String, Socket> = Map<String, Socket>()
	fun start(params: UTSJSONObject) {
		// Stopping first closes any earlier server and its clients, so a second start does not
		// leave the old port bound.
		this.stop()
		var port = 8088
		val portParams = params["port"]
		val cacheSizeParams = params["cacheSize"]
		var cacheSize = 1024
		if(portParams != null){
			// Values pass through toString_number_nullable and then toInt, so the port must read
			// as a plain integer.
			port = (""+ toString_number_nullable(portParams)).toInt()
		}
		if(cacheSizeParams != null){
			cacheSize = (""+ toString_number_nullable(cacheSizeParams)).toInt()
		}
		try {
			// The constructor binds at once, so a port already in use throws here and is reported
			// as onStartFail with the exception message.
			val serverSocket = ServerSocket(port)
			val respSer = UTSJSONObject()
			respSer.set("opt", "onStartSuc")
			respSer.set("port", port)
			this.callback?.invoke(respSer)
			this.serverSocket = serverSocket
			
			// Accept loop runs on the io dispatcher; each client is handled in its own task
			UTSAndroid.getDispatcher("io").async({ _ ->
				while (!serverSocket.isClosed) {
					try {
						val socket = serverSocket.accept()
						UTSAndroid.getDispatcher("io").async({ _ ->
							this.proceSocket(socket, cacheSize)
						}, null)
					} catch (e: Throwable) {

					}
				}
			}, null)
		} catch (err: Throwable) {
			val respErr = UTSJSONObject()
			respErr.set("opt", "onStartFail")
			respErr.set("port", port)
			respErr.set("msg", err.message)
			this.callback?.invoke(respErr)
		}
	}
	fun proceSocket(socket: Socket, cacheSize: Int){
		val clientId = this.getID(socket)
		// The map is written on this dispatcher thread while sendData and stop read it on others,
		// hence the lock.
		synchronized(this.socketMap) { this.socketMap.set(clientId, socket) }
		val client = SocketToJSON(socket)
		val resp = UTSJSONObject()
		resp.set("opt", "onNewClient")
		resp.set("client", client)
		resp.set("clientId", clientId)
		this.callback?.invoke(resp)
		
		try {
			socket.tcpNoDelay = true
			socket.keepAlive =true
			
			val inStream = DataInputStream(socket.getInputStream())
			// One buffer is reused for every read, so each chunk is copied into a new array before
			// the callback and the next read cannot overwrite it.
			var cache = ByteArray(cacheSize)
			var bytesRead:Int = 0
			val runFlag = true
			while(!socket.isInputShutdown && !java.lang.Thread.currentThread().isInterrupted && runFlag){
				if(runFlag){
					// The read blocks until data arrives and returns -1 once the peer closes its
					// side.
					bytesRead = inStream.read(cache)
					if(bytesRead<0){
						// socket 失效
						this.onDisconnect(socket, clientId, client, null)
						break
					}else{
						val data = UTSArray<Any>()
						for(index in 0 until bytesRead){
							// Bytes are signed, so a byte 0xFF from the peer is reported as -1.
							data.push(UTSNumber.from(cache[index]))
						}
						val resp = UTSJSONObject()
						resp.set("opt", "onReceiveData")
						resp.set("client", client)
						resp.set("clientId", clientId)
						resp.set("data", data)
						this.callback?.invoke(resp)
					}
				}
			}
		} catch (err: Throwable) {
			// Any I/O error here, including one raised when stop closes the socket mid-read, is
			// reported as a disconnect carrying the error text.
			this.onDisconnect(socket, clientId, client, err.message)
		}
	}
	fun onDisconnect(socket: Socket, clientId: String, clientJSON: UTSJSONObject?, message: String?){
		releaseSocket(socket)
		synchronized(this.socketMap) { this.socketMap.delete(clientId) }
		val resp = UTSJSONObject()
		resp.set("opt", "onDisconnectClient")
		resp.set("client", clientJSON)
		resp.set("clientId", clientId)
		resp.set("msg", message)
		this.callback?.invoke(resp)
	}
	fun sendData(params: UTSJSONObject) {
		val clientId = params["clientId"]
		if (clientId != null) {
			// The id is turned into a string, so it must equal a key built by getID.
			val client = synchronized(this.socketMap) { this.socketMap["" + toString_number_nullable(clientId)] }
			if (client != null)
			{
				val data = params["data"]
				if(data != null){
					// An integer 200 in the array becomes the byte -56, since toByte keeps only
					// the low 8 bits.
					var dataArr = data as UTSArray<Number>
					var endData = ByteArray(dataArr.length.toInt())
					for(index in 0 until dataArr.length.toInt()){
						endData[index] = dataArr[index].toByte()
					}
					try {
						client.getOutputStream().write(endData)
						client.getOutputStream().flush()
						
						val resp = UTSJSONObject()
						resp.set("opt", "sendDataSuc")
						// The caller's id is echoed back so that a result can be matched to its
						// request.
						resp.set("id", params["id"])
						resp.set("clientId", params["clientId"])
						
						this.callback?.invoke(resp)
					} catch (err: Throwable) {
						val resp = UTSJSONObject()
						resp.set("opt", "sendDataFail")
						resp.set("msg", err.message)
						resp.set("clientId", params["clientId"])
						resp.set("id", params["id"])
						
						this.callback?.invoke(resp)
					}
				}
			}
		}
	}
	fun stop() {
		this.serverSocket?.let{ serverSocket ->
			// Every use of the map holds its lock, since each client's reader deletes from it on
			// another thread.
			synchronized(this.socketMap) {
				this.socketMap.forEach { v: Socket, k: String ->
					releaseSocket(v)
				}
				this.socketMap.clear()
			}
			try {
				serverSocket.close()
				// The field is cleared only after close succeeds.
				this.serverSocket = null
			} catch (e: Throwable) {
			}
		}
	}
	fun getID(socket: Socket): String{
		// With host address A, host name H and port P, the id is "_A_H_P". With no address it is
		// "_P".
		var clientId = socket.inetAddress?.let{ address ->
			var clientIdStr = ""
			address.hostAddress?.let{ hostAddress ->
				clientIdStr += "_" + hostAddress
			}
			address.hostName?.let{ hostName ->
				clientIdStr += "_" + hostName
			}
			return@let clientIdStr
		}?:""
		clientId += "_" + socket.port
		return clientId
	}

}
