/*
 * Keeps what is needed to bring a tunnel back after an app update, separately for each tunnel
 * kind. saveConnected stores the config in encrypted prefs and a timestamp in plain prefs, and
 * heartbeat then refreshes only the timestamp. A resume path checks isFresh and then calls
 * takeConfig, which consumes both values.
 */
package org.amnezia.vpn

import android.content.Context

import org.amnezia.vpn.util.Prefs

private const val TAG = "MayakResume"

/**
 * Сохранение подключённого туннеля, чтобы его можно было поднять снова после
 * обновления приложения.
 *
 * Пока туннель поднят, [heartbeat] пишет в обычные prefs метку времени, не
 * трогая зашифрованный конфиг (он сохраняется один раз при подключении).
 */
object MayakResume {

    private const val KEY_CONFIG = "config"
    private const val KEY_ALIVE_AT = "alive_at"

    /** Период отметки «жив». */
    const val HEARTBEAT_MS = 60_000L
    /** Сколько метка «жив» считается свежей после последней отметки. */
    const val RESUME_FRESH_MS = 180_000L

    /** Действие для возобновления туннеля после обновления. */
    const val ACTION_RESUME_AFTER_UPDATE = "ru.dalreza.vpn.action.MAYAK_RESUME_AFTER_UPDATE"

    /**
     * XrayService maps to "xray" and every other service to "awg"; the result names the prefs
     * files, so the two kinds never share state.
     */
    fun kindOf(service: AmneziaVpnService): String =
        if (service is XrayService) "xray" else "awg"

    private fun markerPrefs(context: Context, kind: String) =
        context.getSharedPreferences("mayak_resume_$kind", Context.MODE_PRIVATE)

    /**
     * Can be null when encrypted storage is unavailable, and callers then skip the config.
     */
    private fun configPrefs(context: Context, kind: String) =
        Prefs.secureFile("mayak_resume_$kind")

    /**
     * Зафиксировать подключенный туннель: зашифрованно — конфиг, открыто —
     * метку свежести. Если зашифрованные prefs недоступны или запись конфига
     * не удалась, метка не ставится.
     */
    fun saveConnected(context: Context, kind: String, config: String) {
        val secure = configPrefs(context, kind) ?: return
        // commit() is synchronous, so the marker below is written only once the config is stored;
        // a failed write leaves no marker pointing at a missing config.
        if (!secure.edit().putString(KEY_CONFIG, config).commit()) return
        markerPrefs(context, kind).edit().putLong(KEY_ALIVE_AT, System.currentTimeMillis()).apply()
    }

    fun heartbeat(context: Context, kind: String) {
        markerPrefs(context, kind).edit().putLong(KEY_ALIVE_AT, System.currentTimeMillis()).apply()
    }

    /** Стереть метку свежести и сохранённый конфиг. */
    fun clear(context: Context, kind: String) {
        markerPrefs(context, kind).edit().remove(KEY_ALIVE_AT).commit()
        configPrefs(context, kind)?.edit()?.remove(KEY_CONFIG)?.commit()
    }

    fun aliveAt(context: Context, kind: String): Long =
        markerPrefs(context, kind).getLong(KEY_ALIVE_AT, 0L)

    /** Свежесть без потребления: метка не стирается; допускается метка до 5 с «из будущего». */
    fun isFresh(context: Context, kind: String, now: Long = System.currentTimeMillis()): Boolean {
        val aliveAt = aliveAt(context, kind)
        // Example with now = 1,000,000: a marker at 850,000 is 150,000 ms old, within 180,000, so
        // it is fresh; 1,004,000 is 4 s ahead and still accepted; 1,006,000 is rejected.
        return aliveAt > 0 && aliveAt <= now + 5_000L && now - aliveAt <= RESUME_FRESH_MS
    }

    /**
     * Забрать конфиг для возобновления: прочитать, стереть его и обнулить
     * метку свежести. Свежесть здесь не проверяется — для этого есть [isFresh].
     */
    fun takeConfig(context: Context, kind: String): String? {
        // Without encrypted prefs this returns null and leaves the marker untouched.
        val secure = configPrefs(context, kind) ?: return null
        val config = secure.getString(KEY_CONFIG, null)?.takeIf { it.isNotBlank() }
        // Both values are removed even when the config was blank, so a second call returns null.
        secure.edit().remove(KEY_CONFIG).commit()
        markerPrefs(context, kind).edit().remove(KEY_ALIVE_AT).commit()
        return config
    }
}
