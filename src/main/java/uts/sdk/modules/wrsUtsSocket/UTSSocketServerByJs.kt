/*
 * Exposes each server method under a ByJs name that forwards to the base class. The only added
 * logic adapts a UTSCallback into the plain function the base callback expects.
 */
package uts.sdk.modules.wrsUtsSocket

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject
import java.net.Socket

open class UTSSocketServerByJs : UTSSocketServer() {
	fun onCallbackByJs(handle: UTSCallback) {
		// The wrapper is created once and stored on the handle, so later registrations with the
		// same handle reuse that function.
		if (handle.fnJS == null) {
			handle.fnJS = { resp : UTSJSONObject -> handle.invoke(resp) }
		}
		super.onCallback(handle.fnJS as (resp: UTSJSONObject) -> Unit)
	}
	fun startByJs(params: UTSJSONObject) {
		super.start(params)
	}
	
	
	fun proceSocketByJs(socket: Socket, cacheSize: Int){
		super.proceSocket(socket, cacheSize)
	}
	fun onDisconnectByJs(socket: Socket, clientId: String, clientJSON: UTSJSONObject?, message: String?){
		super.onDisconnect(socket, clientId, clientJSON, message)
	}
	fun sendDataByJs(params: UTSJSONObject) {
		super.sendData(params)
	}
	fun stopByJs() {
		super.stop()
	}
	fun getIDByJs(socket: Socket): String{
		return super.getID(socket)
	}
}
