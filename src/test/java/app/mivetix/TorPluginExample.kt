/*
 * Drives TorPlugin in a Robolectric activity and prints instead of asserting: a torStatus listener
 * echoes events, start runs, two status broadcasts bring it to ON, then getStatus, stop and
 * getStatus each print their reply before the plugin is destroyed.
 */
package app.mivetix

import android.app.Activity
import org.chromium.support_lib_glue.SupportLibReflectionUtil as Renderer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TorPluginExample {
    @Test fun run() {
        val host = Robolectric.buildActivity(Activity::class.java).setup().get()
        val plugin = TorPlugin().apply { activity = host; load(); addListener("torStatus") { println("torStatus: $it") } }
        println("start: " + reply(plugin::start))
        host.sendStatus("STARTING", "Bootstrapped 45% (loading_descriptors): Loading relay descriptors")
        host.sendStatus("ON", "Bootstrapped 100% (done): Done")
        for (method in listOf(plugin::getStatus, plugin::stop, plugin::getStatus)) {
            // Printed before each call, so it shows the proxy left by the previous step.
            println("WebView proxy: ${Renderer.proxyUrls} bypass ${Renderer.bypassRules}")
            println("${method.name}: " + reply(method))
        }
        plugin.handleOnDestroy()
    }
}
