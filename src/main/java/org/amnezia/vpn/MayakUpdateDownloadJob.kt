/*
 * Downloads an update APK on a worker thread started from a JobService, checks its length, SHA-256
 * and version code, then hands the file to MayakUpdateInstaller.schedule. onStartJob registers a
 * stop flag in runs, and onStopJob sets that flag, which the read loop polls between reads. The
 * outcome of download decides whether jobFinished asks JobScheduler for a retry.
 */
package org.amnezia.vpn

import android.app.job.JobParameters
import android.app.job.JobService
import android.os.Build
import android.os.SystemClock

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

import javax.net.ssl.HttpsURLConnection

import org.amnezia.vpn.util.Log

/**
 * Фоновое скачивание APK обновления: размер и SHA-256 проверяются до передачи
 * пакета установщику.
 */
class MayakUpdateDownloadJob : JobService() {
    /**
     * RETRY makes jobFinished request a reschedule; DONE and FAILED end the job for good.
     */
    private enum class Outcome { DONE, RETRY, FAILED }

    /**
     * Maps each running job to its stop flag; whichever of onStopJob or the worker removes the
     * entry first decides how the job ends.
     */
    private val runs = ConcurrentHashMap<JobParameters, AtomicBoolean>()

    override fun onStartJob(params: JobParameters): Boolean {
        val request = MayakUpdateInstaller.downloadJobExtras(params.extras)
        val stopped = AtomicBoolean(false)
        runs[params] = stopped
        Thread({
            val outcome = try {
                download(request, stopped)
            } catch (failure: Exception) {
                Log.i(
                    "MayakUpdateInstaller",
                    "MayakNet event=update_download_failed " +
                        "reason=${failure.javaClass.simpleName}",
                )
                Outcome.RETRY
            }
            Log.i(
                "MayakUpdateInstaller",
                "MayakNet event=update_download_job_end outcome=${outcome.name.lowercase()}",
            )
            // jobFinished is called only if onStopJob has not already removed the entry, so a
            // stopped job is not finished twice; any exception caught above counts as RETRY.
            if (runs.remove(params) != null && !stopped.get())
                jobFinished(params, outcome == Outcome.RETRY)
        }, "MayakUpdateDownload").start()
        // true tells the system the work goes on in the thread until jobFinished is called.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        runs.remove(params)?.set(true)
        Log.i(
            "MayakUpdateInstaller",
            "MayakNet event=update_download_stopped reason=" +
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) params.stopReason else -1,
        )
        // true asks JobScheduler to reschedule the stopped job.
        return true
    }

    private fun download(
        request: MayakUpdateInstaller.DownloadRequest,
        stopped: AtomicBoolean,
    ): Outcome {
        // Повторная проверка параметров пакета из extras job'ы.
        if (!MayakUpdateInstaller.acceptablePackage(request.url, request.size, request.sha256)) {
            Log.e("MayakUpdateInstaller", "MayakNet event=update_download_rejected")
            return Outcome.FAILED
        }
        // Эта версия уже установлена — скачивать незачем.
        val installed = runCatching {
            packageManager.getPackageInfo(packageName, 0).versionName
        }.getOrNull()
        // If the version name cannot be read, installed is null and the download goes ahead.
        if (installed == request.version) {
            Log.i(
                "MayakUpdateInstaller",
                "MayakNet event=update_download_skipped reason=installed " +
                    "version=${request.version}",
            )
            return Outcome.DONE
        }

        val dir = File(noBackupFilesDir, "mayak-update")
        dir.mkdirs()
        // Остатки прошлых скачиваний старше 10 минут удаляются.
        dir.listFiles()?.forEach { old ->
            if (System.currentTimeMillis() - old.lastModified() > 10 * 60_000)
                old.delete()
        }
        // nanoTime gives each run its own file name inside the directory.
        val apk = File(dir, "update-${System.nanoTime()}.apk")
        val started = SystemClock.elapsedRealtime()
        Log.i(
            "MayakUpdateInstaller",
            "MayakNet event=update_download_start version=${request.version} " +
                "size=${request.size}")
        val connection = (URL(request.url).openConnection() as HttpsURLConnection).apply {
            // A redirect comes back as a non-200 status, which the check below turns into RETRY.
            instanceFollowRedirects = false
            useCaches = false
            setConnectTimeout(20_000)
            setReadTimeout(30_000)
            // Без сжатия: длина и SHA-256 проверяются по сырому потоку.
            setRequestProperty("Accept-Encoding", "identity")
        }
        try {
            val status = connection.responseCode
            if (status != HttpURLConnection.HTTP_OK) {
                Log.i("MayakUpdateInstaller", "MayakNet event=update_download_failed http=$status")
                return Outcome.RETRY
            }
            // Если сервер сообщил длину, она должна совпасть с ожидаемой.
            val reportedLength = connection.getContentLengthLong()
            // getContentLengthLong returns -1 when the length is unknown, so only a stated length
            // that differs fails.
            if (reportedLength >= 0 && reportedLength != request.size) {
                Log.e("MayakUpdateInstaller", "MayakNet event=update_download_failed reason=length")
                return Outcome.FAILED
            }
            val digest = MessageDigest.getInstance("SHA-256")
            var received = 0L
            connection.inputStream.use { input ->
                apk.outputStream().use { output ->
                    val scratch = ByteArray(64 * 1024)
                    while (true) {
                        // Job остановлен — бросить частичный файл и повторить позже.
                        if (stopped.get()) {
                            apk.delete()
                            return Outcome.RETRY
                        }
                        val n = input.read(scratch)
                        if (n < 0) break
                        received += n
                        // Checked before writing, so the file never grows past the expected size;
                        // with size 100 and chunks of 64 and 40, received reaches 104 and the job
                        // fails.
                        if (received > request.size) {
                            Log.e(
                                "MayakUpdateInstaller",
                                "MayakNet event=update_download_failed reason=oversize")
                            return Outcome.FAILED
                        }
                        output.write(scratch, 0, n)
                        digest.update(scratch, 0, n)
                    }
                    // Сбросить файл на носитель до передачи установщику.
                    output.fd.sync()
                }
            }
            // The partial file is not deleted here; the ten-minute sweep at the start of a later
            // run removes it.
            if (received != request.size) {
                // Недокачано — повторить позже.
                Log.i(
                    "MayakUpdateInstaller",
                    "MayakNet event=update_download_failed reason=short bytes=$received")
                return Outcome.RETRY
            }
            // Each byte becomes two lowercase hex digits (0x0a as "0a", -1 as "ff"), giving 64
            // characters, so request.sha256 must be lowercase to match.
            val actualSha = digest.digest().joinToString("") { "%02x".format(it) }
            if (actualSha != request.sha256) {
                apk.delete()
                Log.e("MayakUpdateInstaller", "MayakNet event=update_download_failed reason=sha256")
                return Outcome.FAILED
            }
        } finally {
            connection.disconnect()
        }
        Log.i(
            "MayakUpdateInstaller",
            "MayakNet event=update_downloaded elapsed_ms=" +
                (SystemClock.elapsedRealtime() - started),
        )

        // Ставить только пакет с кодом версии новее установленного.
        val installedCode = MayakUpdateInstaller.installedCode(this)
        val archiveCode = MayakUpdateInstaller.archiveCode(this, apk.absolutePath)
        // An equal or older code ends as DONE, so the job is not rescheduled to fetch the same
        // archive.
        if (archiveCode <= installedCode) {
            apk.delete()
            Log.i(
                "MayakUpdateInstaller",
                "MayakNet event=update_download_skipped reason=not_newer " +
                    "code=$archiveCode installed=$installedCode")
            return Outcome.DONE
        }
        val result = MayakUpdateInstaller.schedule(this, apk.absolutePath)
        // The APK is deleted whatever schedule returns; only a result of 1 counts as success.
        apk.delete()
        Log.i("MayakUpdateInstaller", "MayakNet event=update_download_handed result=$result")
        return if (result == 1) Outcome.DONE else Outcome.FAILED
    }
}
