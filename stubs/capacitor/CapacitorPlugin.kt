// Stand-in for Capacitor's plugin annotation.
package com.getcapacitor.annotation

/**
 * Only name here; Capacitor's annotation also has permissions and requestCodes.
 */
annotation class CapacitorPlugin(val name: String)
