/*
 * Tests TorPlugin by feeding it status broadcasts on ACTION and reading back its replies, its
 * torStatus events and the WebView proxy that Renderer records. Field initializers give each test
 * a fresh activity and a loaded plugin whose listener collects events as JSON strings; Renderer is
 * an object, so they do not reset it.
 */
package app.mivetix

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import org.chromium.support_lib_glue.SupportLibReflectionUtil as Renderer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.torproject.jni.TorService

const val ACTION = "org.torproject.android.intent.action.STATUS"

/**
 * Idling the main looper delivers the broadcast before returning, so callers can assert right
 * after; a null status or msg is still put as an extra.
 */
fun Activity.sendStatus(status: String?, msg: String? = null) {
    sendBroadcast(Intent(ACTION).putExtra("org.torproject.android.intent.extra.STATUS", status).putExtra("EXTRA_INFO_MSG", msg))
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * A call left unresolved and resolve() with no data both give "null", since Kotlin's toString on a
 * null reference returns that string.
 */
fun reply(method: (PluginCall) -> Unit): String {
    var result: JSObject? = null
    method(PluginCall { result = it })
    return result.toString()
}

@RunWith(RobolectricTestRunner::class)
class TorPluginTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = mutableListOf<String>()
    private val plugin = TorPlugin().apply { activity = this@TorPluginTest.activity; load(); addListener("torStatus") { events += "$it" } }
    /**
     * The getStatus reply before any ON, with fixed ports 9050 and 8118.
     */
    private val off = """{"connected":false,"bootstrap":0,"socksPort":9050,"httpPort":8118}"""

    @Test fun loadRegistersNotExportedReceiver() {
        val receiver = shadowOf(activity.application).registeredReceivers.single()
        assertEquals(listOf(ACTION, Context.RECEIVER_NOT_EXPORTED), listOf(receiver.intentFilter.getAction(0), receiver.flags))
    }

    @Test fun startStartsTorService() {
        assertEquals("""{"started":true}""", reply(plugin::start))
        assertEquals(TorService::class.java.name, shadowOf(activity).nextStartedService.component?.className)
    }

    @Test fun torStatusNotifiesAndSetsProxyOnOn() {
        Renderer.bypassRules = listOf()
        activity.sendStatus("STARTING", "Bootstrapped 45% (loading_descriptors)")
        // No event is expected for this null status, and the ON event still carries bootstrap 45,
        // so this 50% message must change nothing.
        activity.sendStatus(null, "Bootstrapped 50%")
        activity.sendStatus("ON")
        assertEquals(listOf("""{"status":"STARTING","bootstrap":45,"connected":false}""",
            """{"status":"ON","bootstrap":45,"connected":true}"""), events)
        assertEquals(listOf("socks5://127.0.0.1:9050", "<local>"), Renderer.proxyUrls + Renderer.bypassRules)
    }

    @Test fun getStatusGivesStateAndPorts() {
        activity.sendStatus("ON")
        // Only connected flips; bootstrap stays 0 because this ON carries no message.
        assertEquals(off.replace("false", "true"), reply(plugin::getStatus))
    }

    @Test fun stopStopsTorServiceResetsAndClearsProxy() {
        activity.sendStatus("ON", "Bootstrapped 100%")
        assertEquals("null", reply(plugin::stop))
        assertEquals(TorService::class.java.name, shadowOf(activity).nextStoppedService.component?.className)
        // Bootstrap must drop from 100 back to 0, and proxyUrls must be empty for the list to hold
        // only off.
        assertEquals(listOf(off), listOf(reply(plugin::getStatus)) + Renderer.proxyUrls)
    }

    @Test fun destroyUnregistersReceiverOnce() {
        plugin.handleOnDestroy()
        // The second call must not fail.
        plugin.handleOnDestroy()
        activity.sendStatus("ON")
        assertEquals(listOf(off), events + reply(plugin::getStatus))
    }
}
