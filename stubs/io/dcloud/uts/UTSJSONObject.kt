// Stand-in for the uni-app runtime: UTSJSONObject, UTSArray, Map and JSON. JSON hands on to fastjson.
package io.dcloud.uts

import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject

/**
 * Stub: the typed getters give null both for a missing key and for a value of another type, and
 * JSON.parse turns fastjson objects and arrays into these types recursively, with decimals as
 * Double.
 */
open class UTSJSONObject : LinkedHashMap<String, Any?>() {
    fun toMap(): Map<String, Any?> = Map<String, Any?>().also { it.putAll(this) }

    fun getNumber(key: String): Number? = this[key] as? Number

    fun getBoolean(key: String): Boolean? = this[key] as? Boolean

    fun getString(key: String): String? = this[key] as? String

    companion object {
        fun keys(obj: UTSJSONObject): UTSArray<String> = UTSArray<String>().also { it.addAll(obj.keys) }
    }
}

open class UTSArray<E> : ArrayList<E>() {
    val length: Number get() = size

    fun push(vararg items: E): Number = also { addAll(items) }.size

    operator fun get(index: Number): E = get(index.toInt())
}

fun <E> _uA(vararg items: E): UTSArray<E> = UTSArray<E>().also { it.addAll(items) }

fun _uO(vararg entries: Pair<String, Any?>): UTSJSONObject = UTSJSONObject().also { it.putAll(entries) }

open class Map<K, V> : LinkedHashMap<K, V>() {
    fun set(key: K, value: V): Map<K, V> = apply { put(key, value) }

    fun delete(key: K): Boolean = remove(key) != null

    fun forEach(callback: (value: V, key: K) -> Unit) = entries.toList().forEach { callback(it.value, it.key) }
}

object JSON {
    fun stringify(value: Any?): String = com.alibaba.fastjson.JSON.toJSONString(value)

    /** Throws on text that is not JSON; objects become UTSJSONObject, arrays UTSArray. */
    fun parse(text: String): Any? = toUTS(com.alibaba.fastjson.JSON.parse(text))

    /** Null when the text is not a JSON object. */
    fun parseObject(text: String): UTSJSONObject? = try { parse(text) as? UTSJSONObject } catch (e: Exception) { null }

    private fun toUTS(value: Any?): Any? = when (value) {
        is JSONObject -> UTSJSONObject().also { o -> value.forEach { (k, v) -> o[k] = toUTS(v) } }
        is JSONArray -> UTSArray<Any?>().also { a -> value.forEach { a.add(toUTS(it)) } }
        is java.math.BigDecimal -> value.toDouble()
        else -> value
    }
}
