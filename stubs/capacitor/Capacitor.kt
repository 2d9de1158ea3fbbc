// Stand-in for Capacitor's Android runtime, the host program that loads plugins: only what TorPlugin calls.
package com.getcapacitor

import android.app.Activity
import org.json.JSONObject

class JSObject : JSONObject()

annotation class PluginMethod

class PluginCall(val resolve: (JSObject?) -> Unit) {
    fun resolve() = resolve(null)
}

open class Plugin {
    lateinit var activity: Activity
    val context get() = activity
    private val listeners = mutableMapOf<String, List<(JSObject) -> Unit>>()

    /**
     * Capacitor's addListener takes a PluginCall from JavaScript; this stub takes a Kotlin
     * callback.
     */
    fun addListener(eventName: String, listener: (JSObject) -> Unit) {
        listeners[eventName] = listeners[eventName].orEmpty() + listener
    }

    fun notifyListeners(eventName: String, data: JSObject) = listeners[eventName]?.forEach { it(data) }

    open fun load() {}

    open fun handleOnDestroy() {}
}
