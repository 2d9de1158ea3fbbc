/*
 * Connects a Capacitor "Tor" plugin to TorService. start and stop launch or halt the service. A
 * status receiver, registered in load, updates connection and bootstrap state, sends it to
 * JavaScript as "torStatus" events and routes WebView traffic through the local SOCKS proxy once
 * the status is ON. getStatus reads that shared state, and stop resets it and clears the proxy
 * override.
 */
package app.mivetix

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import java.util.concurrent.Executors
import org.torproject.jni.TorService

@CapacitorPlugin(name = "Tor")
class TorPlugin : Plugin() {

    companion object {
        /**
         * These fixed ports are reported by getStatus, and SOCKS_PORT also builds the WebView
         * proxy rule.
         */
        const val SOCKS_PORT = 9050
        const val HTTP_PORT = 8118
    }

    /**
     * The status receiver writes these fields, stop resets them and getStatus reads them.
     */
    private var isConnected = false
    private var bootstrapPercent = 0

    private val torReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == "org.torproject.android.intent.action.STATUS") {
                val status = intent.getStringExtra("org.torproject.android.intent.extra.STATUS") ?: return
                bootstrapPercent = intent.getIntExtra("org.torproject.android.intent.extra.STATUS", bootstrapPercent)

                // Parse bootstrap percentage if available
                val msg = intent.getStringExtra("EXTRA_INFO_MSG") ?: ""
                // For a message containing "Bootstrapped 45%", group 1 is "45", so
                // bootstrapPercent becomes 45. With no match, the previous value stays.
                val regex = Regex("Bootstrapped (\\d+)%")
                regex.find(msg)?.let {
                    bootstrapPercent = it.groupValues[1].toInt()
                }

                // Any status other than "ON" marks the plugin disconnected, but only stop clears a
                // proxy override that was already set.
                isConnected = (status == "ON")

                val data = JSObject().apply {
                    put("status", status)
                    put("bootstrap", bootstrapPercent)
                    put("connected", isConnected)
                }
                notifyListeners("torStatus", data)

                // Apply WebView proxy when Tor becomes available
                if (isConnected) {
                    // This runs on every ON broadcast, so the override is set again each time.
                    applyWebViewProxy()
                }
            }
        }
    }

    override fun load() {
        val filter = IntentFilter("org.torproject.android.intent.action.STATUS")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // From Android 13 a runtime receiver must state whether it is exported, and not
            // exported means only broadcasts from this app reach it.
            activity.registerReceiver(torReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            activity.registerReceiver(torReceiver, filter)
        }
    }

    @PluginMethod
    fun start(call: PluginCall) {
        val intent = Intent(context, TorService::class.java)
        // The call resolves as soon as the service is requested, before any bootstrap, and
        // progress arrives later through torStatus events.
        context.startService(intent)

        val result = JSObject().apply {
            put("started", true)
        }
        call.resolve(result)
    }

    @PluginMethod
    fun stop(call: PluginCall) {
        val intent = Intent(context, TorService::class.java)
        context.stopService(intent)
        // State is reset at once instead of waiting for a status broadcast.
        isConnected = false
        bootstrapPercent = 0

        // Remove WebView proxy
        removeWebViewProxy()

        call.resolve()
    }

    @PluginMethod
    fun getStatus(call: PluginCall) {
        val result = JSObject().apply {
            put("connected", isConnected)
            put("bootstrap", bootstrapPercent)
            put("socksPort", SOCKS_PORT)
            put("httpPort", HTTP_PORT)
        }
        call.resolve(result)
    }

    /**
     * Route all WebView traffic through Tor's SOCKS5 proxy.
     * Uses AndroidX WebKit ProxyController.
     */
    private fun applyWebViewProxy() {
        // Without PROXY_OVERRIDE support, the WebView keeps connecting directly.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) return

        // Each call makes a new executor to run the completion callback, and the callback shuts it
        // down so its thread ends.
        val executor = Executors.newSingleThreadExecutor()
        val proxyConfig = ProxyConfig.Builder()
            .addProxyRule("socks5://127.0.0.1:$SOCKS_PORT")
            .addBypassRule("<local>")
            .build()

        ProxyController.getInstance().setProxyOverride(proxyConfig, executor) {
            executor.shutdown()
        }
    }

    /**
     * Remove WebView proxy override — traffic goes direct.
     */
    private fun removeWebViewProxy() {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) return

        val executor = Executors.newSingleThreadExecutor()
        ProxyController.getInstance().clearProxyOverride(executor) {
            executor.shutdown()
        }
    }

    override fun handleOnDestroy() {
        try {
            // Any exception from unregistering, such as for a receiver that was never registered,
            // is ignored.
            activity.unregisterReceiver(torReceiver)
        } catch (_: Exception) {}
    }
}
