/*
 * Stand-in for the native Xray core, which cannot be had here. It checks the config that it is
 * asked to run (a JSON object with inbounds and outbounds, each entry naming its protocol) and
 * keeps it with the TUN descriptor while it runs. It moves no bytes, so its traffic counters
 * stay 0.
 */
package org.amnezia.xray

import org.json.JSONArray
import org.json.JSONObject

object XrayCore {
    private var running: Pair<String, Int>? = null

    /** Starts the core on the TUN; null on success, else the reason the config was refused. */
    @Synchronized
    fun run(config: String, tunFd: Int): String? {
        if (running != null) return "core already running"
        if (tunFd < 0) return "no TUN descriptor"
        val json = runCatching { JSONObject(config) }.getOrElse { return "config is not a JSON object" }
        for (list in listOf("inbounds", "outbounds")) {
            val entries = json.optJSONArray(list) ?: JSONArray()
            if (entries.length() == 0) return "config has no $list"
            for (i in 0 until entries.length()) {
                if (entries.optJSONObject(i)?.optString("protocol").isNullOrBlank()) return "$list[$i] names no protocol"
            }
        }
        running = config to tunFd
        return null
    }

    @Synchronized
    fun stop() {
        running = null
    }

    @Synchronized
    fun isRunning(): Boolean = running != null

    /** Bytes received and sent through the core. */
    @Synchronized
    fun traffic(): Pair<Long, Long> = 0L to 0L
}
