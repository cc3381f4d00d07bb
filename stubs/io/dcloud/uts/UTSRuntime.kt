// Stand-in for the parts of the uni-app runtime's UTS library that the module calls: the io
// dispatcher, console, Map, UTSNumber and the JS-like number-to-text conversion.
package io.dcloud.uts

object UTSAndroid {
	fun getDispatcher(name: String): UTSTaskDispatcher {
		return UTSTaskDispatcher()
	}
}

class UTSTaskDispatcher {
	// Each task gets a thread of its own, since the accept and read loops block for good.
	fun async(task: (Any?) -> Unit, param: Any?) {
		Thread { task(param) }.start()
	}
}

object console {
	fun log(vararg args: Any?) {
		println(args.joinToString(" "))
	}
}

object UTSNumber {
	fun from(value: Byte): Number {
		return value.toInt()
	}
}

/**
 * A JS Map. Entries are set and deleted from the read threads while stop walks them, hence the
 * concurrent map.
 */
class Map<K : Any, V : Any> {
	private val entries = java.util.concurrent.ConcurrentHashMap<K, V>()

	fun set(key: K, value: V) {
		entries[key] = value
	}

	operator fun get(key: K): V? {
		return entries[key]
	}

	fun delete(key: K) {
		entries.remove(key)
	}

	fun forEach(callback: (value: V, key: K) -> Unit) {
		entries.forEach { (key, value) -> callback(value, key) }
	}

	fun clear() {
		entries.clear()
	}
}

/**
 * Text of a value as JS gives it: a whole number without a fraction ("8080"), in the radix given,
 * and anything else, a string among them, as its own text.
 */
@JvmName("toStringNumberNullable")
fun toString_number_nullable(value: Any?, radix: Number? = null): String {
	if (value is Number) {
		val number = value.toDouble()
		if (number == Math.floor(number) && !number.isInfinite()) {
			return value.toLong().toString(radix?.toInt() ?: 10)
		}
		return number.toString()
	}
	return value.toString()
}

fun Any?.toString_number_nullable(radix: Number? = null): String {
	return toString_number_nullable(this, radix)
}
