/*
 * Commits a PackageInstaller session only when the job's version code is above the installed one;
 * otherwise it abandons the session and drops the pending install. Both paths return false, so the
 * job ends at once and is not rescheduled.
 */
package org.amnezia.vpn

import android.app.job.JobParameters
import android.app.job.JobService

import org.amnezia.vpn.util.Log

/**
 * Job установки: коммитит сессию PackageInstaller, если пакет новее
 * установленного; иначе отменяет сессию и сбрасывает ожидающую установку.
 */
class MayakUpdateJob : JobService() {
    override fun onStartJob(params: JobParameters): Boolean {
        // -1 marks a missing extra and fails the checks below.
        val sessionId = params.extras.getInt("session_id", -1)
        val versionCode = params.extras.getLong("version_code", -1L)
        // An equal code counts as not newer, so version 42 against an installed 42 takes the
        // abandon path.
        if (sessionId >= 0 && versionCode > MayakUpdateInstaller.installedCode(this)) {
            Log.i(
                "MayakUpdateInstaller",
                "MayakNet event=update_install_commit ok=" +
                    if (MayakUpdateInstaller.commit(this, sessionId)) 1 else 0,
            )
            return false
        }
        if (sessionId >= 0) {
            // runCatching keeps a failure here from stopping the pending state from being dropped.
            runCatching { packageManager.packageInstaller.abandonSession(sessionId) }
        }
        runCatching { MayakUpdateInstaller.dropStalePending(this) }
        Log.i("MayakUpdateInstaller", "MayakNet event=update_install_commit ok=0 reason=not_newer")
        return false
    }

    override fun onStopJob(params: JobParameters): Boolean = false
}
