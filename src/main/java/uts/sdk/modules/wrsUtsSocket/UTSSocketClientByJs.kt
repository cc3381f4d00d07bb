/*
 * Exposes each client operation to the JS side under a ByJs name, and each one hands straight to
 * the base method. Only onCallbackByJs adds logic: it turns a UTSCallback into the Kotlin function
 * that the base class stores.
 */
package uts.sdk.modules.wrsUtsSocket

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

import java.net.Socket

open class UTSSocketClientByJs : UTSSocketClient() {
	
	open fun onCallbackByJs(handle: UTSCallback) : Unit {
		// Reuses the function already cached on the handle. On first use it stores a wrapper that
		// calls handle.invoke, so the same handle always yields the same function.
		super.onCallback(if (handle.getFnJS() != null) {
			handle.getFnJS() as ((res: UTSJSONObject) -> Unit)
		} else {
			handle.setFnJS(fun(resp: UTSJSONObject){
				handle.invoke(resp);
			});
			handle.getFnJS() as ((res: UTSJSONObject) -> Unit)
		});
	}
	
	open fun connectByJs(params: UTSJSONObject) : Unit {
		super.connect(params);
	}
	
	open fun proceSocketByJs(socket: Socket, cacheSize : Int) : Unit {
		super.proceSocket(socket, cacheSize);
	}
	
	open fun onDisconnectByJs(socket : Socket, message: String?) : Unit {
		super.onDisconnect(socket, message);
	}
	
	open fun disConnectByJs() : Unit {
		super.disConnect();
	}
	
	open fun sendDataByJs(params: UTSJSONObject) : Unit {
		super.sendData(params);
	}
	
}
