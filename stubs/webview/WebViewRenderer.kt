// Stand-in for the WebView renderer's side of androidx.webkit, which Robolectric lacks: it offers PROXY_OVERRIDE
// and keeps the proxy override that WebView traffic takes.
package org.chromium.support_lib_glue

import android.webkit.WebView
import java.lang.reflect.InvocationHandler
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

object SupportLibReflectionUtil {
    var proxyUrls = listOf<String>()
    var bypassRules = listOf<String>()

    /**
     * Keeps only each rule's URL and hands the listener straight to the executor, where WebView
     * first applies the override to its traffic.
     */
    private val proxyController = InvocationHandler { _, method, args ->
        val set = method.name == "setProxyOverride"
        proxyUrls = if (set) (args[0] as Array<Array<String>>).map { it[1] } else listOf()
        bypassRules = if (set) (args[1] as Array<String>).toList() else listOf()
        (args.first { it is Executor } as Executor).execute(args.first { it is Runnable } as Runnable)
    }

    @JvmStatic
    fun createWebViewProviderFactory() = InvocationHandler { _, method, _ ->
        if (method.name == "getSupportedFeatures") arrayOf("PROXY_OVERRIDE:3") else proxyController
    }
}

@Implements(WebView::class)
class ShadowWebViewRenderer {
    companion object {
        @JvmStatic @Implementation
        fun getWebViewClassLoader(): ClassLoader = SupportLibReflectionUtil::class.java.classLoader
    }
}
