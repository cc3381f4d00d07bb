/*
 * Helpers for the socket module: one describes a connected Socket as JSON, two scan the device's
 * network interfaces (listing every address, or picking one IPv4 address), and one tears a socket
 * down step by step. The two ByJs functions at the end pass the scan results through unchanged.
 * Both scans log any error and swallow it, so callers get an empty object or null rather than an
 * exception.
 */
package uts.sdk.modules.wrsUtsSocket

import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console

import java.net.InetAddress
import java.net.NetworkInterface
import java.net.Socket

/**
 * Returns null for a null socket. Otherwise clientIp and hostName are set only when the remote
 * address is known, and clientPort is always set (0 if the socket is not connected).
 */
internal fun SocketToJSON(model: Socket?): UTSJSONObject? {
	return if (model != null) {
		val res = UTSJSONObject();
		val addr = model.getInetAddress();
		if (addr != null) {
			var host = addr.getHostAddress();
			if (host != null) {
				res.set("clientIp", host);
			}
			// getHostName may do a reverse DNS lookup, so this call can block.
			host = addr.getHostName();
			if (host != null) {
				res.set("hostName", host);
			}
		}
		val port = model.getPort();
		res.set("clientPort", port);
		res;
	} else {
		null;
	}
}

/**
 * Adds one entry per address, not per interface, so an interface with both an IPv4 and an IPv6
 * address gives two entries with the same name; on an error the "interfaces" key is missing.
 */
internal fun getNetworkInterfaces(): UTSJSONObject {
	val res = UTSJSONObject();
	try {
		val arrays = UTSArray<UTSJSONObject>();
		// 获取所有网络接口
		var networkInterfaces = NetworkInterface.getNetworkInterfaces();

		// 遍历所有网络接口，收集每个接口下的地址
		while (networkInterfaces.hasMoreElements()) {
			val networkInterface = networkInterfaces.nextElement();
			val inetAddresses = networkInterface.getInetAddresses();

			// 遍历每个接口下的IP地址
			while (inetAddresses.hasMoreElements()) {
				val inetAddress = inetAddresses.nextElement();
				val array = UTSJSONObject();
				array.set("interface", networkInterface.getName());
				array.set("address", inetAddress.getHostAddress());
				arrays.push(array);
			}
		}
		res.set("interfaces", arrays);
	} catch (e: Throwable) {
		console.log(e.message);
	}
	return res;
}

/**
 * The first match in enumeration order wins; returns null when nothing matches or the scan throws.
 */
internal fun getIP(): String? {
	try {
		// 获取所有网络接口
		var networkInterfaces = NetworkInterface.getNetworkInterfaces();

		// 遍历所有网络接口，找到第一个不是回还地址且是IPv4地址的接口
		while (networkInterfaces.hasMoreElements()) {
			val networkInterface = networkInterfaces.nextElement();
			val inetAddresses = networkInterface.getInetAddresses();

			// 遍历每个接口下的IP地址
			while (inetAddresses.hasMoreElements()) {
				val inetAddress = inetAddresses.nextElement();

				// 判断是否是IPv4地址，并且不是回还地址
				if (!inetAddress.isLoopbackAddress() && inetAddress.javaClass.toString().contains("java.net.Inet4Address")) {
					return inetAddress.getHostAddress();
				}
			}
		}

		// 如果没有找到符合条件的地址，返回null
		return null;
	} catch (e: Throwable) {
		console.log(e.message);
		return null;
	}
}

/**
 * Each step has its own try, so a failed shutdown still lets close run; errors from a socket that
 * is already closed are dropped.
 */
internal fun releaseSocket(socket: Socket) {
	if (!socket.isInputShutdown()) {
		try {
			socket.shutdownInput();
		} catch (e: Throwable) {
		}
	}
	if (!socket.isOutputShutdown()) {
		try {
			socket.shutdownOutput();
		} catch (e: Throwable) {
		}
	}
	if (!socket.isClosed()) {
		try {
			socket.close();
		} catch (e: Throwable) {
		}
	}
}

fun getNetworkInterfacesByJs(): UTSJSONObject {
	return getNetworkInterfaces();
}

fun getIPByJs(): String? {
	return getIP();
}
