/*
 * Holds private constants for update handling: prefs and keys for a pending install, the
 * notification channel and ID, job IDs with their extras keys, and limits on the package source
 * and size.
 */
@file:JvmName("MayakUpdateInstallerKt")

package org.amnezia.vpn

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
