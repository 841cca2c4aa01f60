/*
 * Stand-in for the MDM agent client library (com.hmdm.HeadwindMDM), which no registry serves.
 * The real library binds to the MDM agent app's service on the device. This stand-in is a plain
 * device without an agent: connect() fails and no managed config is given, unless a run installs
 * an agent through [HeadwindMDM.standInAgent] with the managed app preferences it should report.
 * Only the members HeadwindMDMProvider calls are here.
 */
package com.hmdm

import android.content.Context

class HeadwindMDM private constructor() {

    /** Callbacks the agent makes on the connecting app. */
    interface EventHandler {
        fun onHeadwindMDMConnected()
        fun onHeadwindMDMDisconnected()
        fun onHeadwindMDMConfigChanged()
    }

    private var handler: EventHandler? = null
    private var connected = false

    fun isConnected(): Boolean = connected

    /** Returns false when no agent is installed; otherwise connects and calls back. */
    fun connect(context: Context, handler: EventHandler): Boolean {
        if (standInAgent == null) return false
        this.handler = handler
        connected = true
        handler.onHeadwindMDMConnected()
        return true
    }

    /** The managed app preference [attr], or null when the agent gives none. */
    fun queryAppPreference(attr: String): String? = if (connected) standInAgent?.get(attr) else null

    companion object {
        private val instance = HeadwindMDM()

        @JvmStatic
        fun getInstance(): HeadwindMDM = instance

        /**
         * Run hook of the stand-in: the managed preferences an installed agent reports; null means
         * no agent on the device.
         */
        @JvmStatic
        var standInAgent: Map<String, String>? = null
            set(value) {
                field = value
                if (value == null) {
                    instance.connected = false
                    instance.handler?.onHeadwindMDMDisconnected()
                } else if (instance.connected) {
                    instance.handler?.onHeadwindMDMConfigChanged()
                }
            }
    }
}
