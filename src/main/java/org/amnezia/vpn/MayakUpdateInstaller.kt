/*
 * Holds private constants for update handling: prefs and keys for a pending install, the
 * notification channel and ID, job IDs with their extras keys, and limits on the package source
 * and size. MayakUpdateInstaller checks an offered package, schedules its download, writes a
 * downloaded APK into a PackageInstaller session and commits it, and posts the update notices.
 */
package org.amnezia.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.PersistableBundle
import java.io.File
import java.net.URI
import org.amnezia.vpn.util.Log

private const val TAG = "MayakUpdateInstaller"

/** Prefs ожидающей установки. */
private const val PENDING_PREFS = "mayak_update_pending"
private const val KEY_PENDING_SESSION = "session_id"
private const val KEY_PENDING_CODE = "version_code"

/** Канал уведомлений об обновлениях. */
private const val UPDATE_CHANNEL_ID = "ru.dalreza.vpn.updates"

private const val UPDATE_NOTIFICATION_ID = 1342

/** Job установки и его extras. */
private const val INSTALL_JOB_ID = 1343
/**
 * These keys match the literals MayakUpdateJob reads, so a change here needs the same change
 * there.
 */
private const val EXTRA_SESSION_ID = "session_id"
private const val EXTRA_VERSION_CODE = "version_code"

/** Job скачивания и его extras. */
private const val DOWNLOAD_JOB_ID = 1344
private const val EXTRA_URL = "url"
private const val EXTRA_VERSION = "version"
private const val EXTRA_SIZE = "size"
private const val EXTRA_SHA256 = "sha256"

/** Предельный размер пакета — 512 MiB. */
private const val MAX_PACKAGE_BYTES = 512L * 1024 * 1024

private const val PACKAGE_HOST = "update-server.example"
private const val PACKAGE_PATH = "/updates/packages/"

object MayakUpdateInstaller {
    data class DownloadRequest(val url: String, val version: String, val size: Long, val sha256: String)

    /**
     * The Qt program's offer of an update: schedules its download when the package is
     * acceptable; false when it is not or the job is refused.
     */
    @JvmStatic
    fun offerUpdate(context: Context, url: String, version: String, size: Long, sha256: String): Boolean {
        if (!acceptablePackage(url, size, sha256)) {
            Log.e(TAG, "MayakNet event=update_offer_rejected")
            return false
        }
        val extras = PersistableBundle().apply {
            putString(EXTRA_URL, url)
            putString(EXTRA_VERSION, version)
            putLong(EXTRA_SIZE, size)
            putString(EXTRA_SHA256, sha256)
        }
        val job = JobInfo.Builder(DOWNLOAD_JOB_ID, ComponentName(context, MayakUpdateDownloadJob::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setExtras(extras)
            .build()
        val scheduled = (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).schedule(job) == JobScheduler.RESULT_SUCCESS
        Log.i(TAG, "MayakNet event=update_offer version=$version scheduled=${if (scheduled) 1 else 0}")
        return scheduled
    }

    fun downloadJobExtras(extras: PersistableBundle): DownloadRequest = DownloadRequest(
        url = extras.getString(EXTRA_URL).orEmpty(),
        version = extras.getString(EXTRA_VERSION).orEmpty(),
        size = extras.getLong(EXTRA_SIZE, 0L),
        sha256 = extras.getString(EXTRA_SHA256).orEmpty(),
    )

    /** An https URL on PACKAGE_HOST under PACKAGE_PATH, a size up to MAX_PACKAGE_BYTES, a lowercase hex SHA-256. */
    fun acceptablePackage(url: String, size: Long, sha256: String): Boolean {
        val uri = runCatching { URI(url) }.getOrNull() ?: return false
        return uri.scheme == "https" &&
            uri.host == PACKAGE_HOST &&
            uri.normalize().path.orEmpty().startsWith(PACKAGE_PATH) &&
            size in 1..MAX_PACKAGE_BYTES &&
            sha256.length == 64 && sha256.all { it in '0'..'9' || it in 'a'..'f' }
    }

    fun installedCode(context: Context): Long =
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0).longVersionCode }.getOrDefault(0L)

    /** The version code of the APK at path, or -1 when it cannot be read. */
    fun archiveCode(context: Context, path: String): Long =
        context.packageManager.getPackageArchiveInfo(path, 0)?.longVersionCode ?: -1L

    /** Writes the APK into a PackageInstaller session, records it and schedules its install; 1 on success. */
    fun schedule(context: Context, apkPath: String): Int {
        val installer = context.packageManager.packageInstaller
        val versionCode = archiveCode(context, apkPath)
        var sessionId = -1
        return try {
            dropPending(context)
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
                .apply { setAppPackageName(context.packageName) }
            sessionId = installer.createSession(params)
            installer.openSession(sessionId).use { session ->
                val apk = File(apkPath)
                session.openWrite("update.apk", 0, apk.length()).use { output ->
                    apk.inputStream().use { it.copyTo(output) }
                    session.fsync(output)
                }
            }
            context.getSharedPreferences(PENDING_PREFS, Context.MODE_PRIVATE).edit()
                .putInt(KEY_PENDING_SESSION, sessionId)
                .putLong(KEY_PENDING_CODE, versionCode)
                .commit()
            val extras = PersistableBundle().apply {
                putInt(EXTRA_SESSION_ID, sessionId)
                putLong(EXTRA_VERSION_CODE, versionCode)
            }
            val job = JobInfo.Builder(INSTALL_JOB_ID, ComponentName(context, MayakUpdateJob::class.java))
                .setExtras(extras)
                .build()
            if ((context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler).schedule(job) == JobScheduler.RESULT_SUCCESS) 1 else 0
        } catch (e: Exception) {
            Log.e(TAG, "MayakNet event=update_schedule_failed reason=${e.javaClass.simpleName}")
            if (sessionId >= 0) runCatching { installer.abandonSession(sessionId) }
            0
        }
    }

    /** Commits the session, with its status sent to MayakUpdateStatusReceiver. */
    fun commit(context: Context, sessionId: Int): Boolean = runCatching {
        val status = Intent(context, MayakUpdateStatusReceiver::class.java)
            .setAction("ru.dalreza.vpn.action.MAYAK_UPDATE_STATUS")
        val pending = PendingIntent.getBroadcast(
            context, sessionId, status, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
        )
        context.packageManager.packageInstaller.openSession(sessionId).use { it.commit(pending.intentSender) }
    }.onFailure { Log.e(TAG, "MayakNet event=update_commit_failed reason=${it.javaClass.simpleName}") }.isSuccess

    /** Drops the pending record, abandoning its session, once its version is installed or its session is gone. */
    fun dropStalePending(context: Context) {
        val prefs = context.getSharedPreferences(PENDING_PREFS, Context.MODE_PRIVATE)
        val sessionId = prefs.getInt(KEY_PENDING_SESSION, -1)
        if (sessionId < 0) return
        val gone = context.packageManager.packageInstaller.getSessionInfo(sessionId) == null
        if (gone || prefs.getLong(KEY_PENDING_CODE, -1L) <= installedCode(context)) dropPending(context)
    }

    fun notifyConfirm(context: Context, intent: Intent) {
        notify(
            context,
            "Обновление готово к установке",
            PendingIntent.getActivity(
                context, 0, Intent(intent).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            ),
        )
    }

    fun notifyReconnect(context: Context) {
        notify(
            context,
            "Приложение обновлено: нажмите, чтобы подключить VPN",
            PendingIntent.getActivity(
                context, 0, MayakLaunch.connectIntent(context),
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            ),
        )
    }

    private fun notify(context: Context, text: String, tap: PendingIntent) {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.createNotificationChannel(
            NotificationChannel(UPDATE_CHANNEL_ID, "Обновления", NotificationManager.IMPORTANCE_HIGH)
        )
        manager.notify(
            UPDATE_NOTIFICATION_ID,
            Notification.Builder(context, UPDATE_CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setContentTitle(text)
                .setContentIntent(tap)
                .setAutoCancel(true)
                .build(),
        )
    }

    private fun dropPending(context: Context) {
        val prefs = context.getSharedPreferences(PENDING_PREFS, Context.MODE_PRIVATE)
        val sessionId = prefs.getInt(KEY_PENDING_SESSION, -1)
        if (sessionId >= 0) runCatching { context.packageManager.packageInstaller.abandonSession(sessionId) }
        prefs.edit().clear().commit()
    }
}
