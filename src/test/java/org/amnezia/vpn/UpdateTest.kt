/*
 * App updates, each from its start: the offer, the download over HTTPS from the update host (mapped
 * to this machine, with a certificate made here), the install job, its status and the resume.
 */
package org.amnezia.vpn

import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.PersistableBundle
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.security.MessageDigest
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManagerFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVpnService

/**
 * Tests the update path end to end under Robolectric. offerUpdate checks the URL, size and hash
 * and schedules the download job; the download job fetches the APK over HTTPS and logs its
 * outcome. A successful download leaves a pending install session and schedules the install job.
 * The status receiver and the package-replaced receiver finish the flow. The APK under test is
 * read from target/app.apk, and its SHA-256 in lowercase hex is the expected hash.
 */
@RunWith(RobolectricTestRunner::class)
class UpdateTest {
    private val app = RuntimeEnvironment.getApplication()
    private val jobs get() = app.getSystemService(JobScheduler::class.java)!!
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val apk = File("target/app.apk").readBytes()
    private val sha = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }

    /** An HTTPS server for update-server.example whose every answer is [reply]: status, body, whether its length is stated. */
    private fun updateServer(reply: () -> Triple<Int, ByteArray, Boolean>): HttpsServer {
        // keytool from the running JDK makes a PKCS12 key pair whose certificate names the update
        // host in both CN and SAN and is valid for two days, so hostname checks pass.
        val dir = Files.createTempDirectory("tls").toFile()
        val store = File(dir, "server.p12")
        ProcessBuilder("${System.getProperty("java.home")}/bin/keytool", "-genkeypair", "-keystore", "$store",
            "-storetype", "PKCS12", "-storepass", "secret", "-alias", "server", "-keyalg", "RSA",
            "-dname", "CN=update-server.example", "-ext", "SAN=dns:update-server.example", "-validity", "2")
            .inheritIO().start().waitFor()
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, "secret".toCharArray()) } }
        // One store serves as both key and trust material, so the client trusts the server's
        // self-signed certificate.
        val tls = SSLContext.getInstance("TLS").apply {
            init(KeyManagerFactory.getInstance("SunX509").apply { init(keys, "secret".toCharArray()) }.keyManagers,
                TrustManagerFactory.getInstance("PKIX").apply { init(keys) }.trustManagers, null)
        }
        // This becomes the default factory for every HttpsURLConnection in the JVM, not only for
        // this server.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.socketFactory)
        // Port 0 takes a free port, which the tests read back from address.port.
        return HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            createContext("/") { exchange ->
                val (status, body, stated) = reply()
                // A length of 0 means chunked with no stated length, so the body's end is known
                // only when the stream closes.
                exchange.sendResponseHeaders(status, if (stated) body.size.toLong() else 0)
                exchange.responseBody.use { it.write(body) }
            }
            start()
        }
    }

    /**
     * Only the job id and extras are set; everything else stays null, zero or false.
     */
    private fun jobParameters(id: Int, extras: PersistableBundle) =
        JobParameters(null, null, id, extras, null, null, 0, false, false, false, null, null, null)

    /**
     * Offers the update, then runs the download job with the extras of the job scheduled under
     * 1344. It polls up to 100 times every 50 ms for an update_download_job_end line logged after
     * this call, and returns the text after outcome=.
     */
    private fun download(url: String, version: String = "2.0", size: Long = apk.size.toLong(), hash: String = sha): String {
        MayakUpdateInstaller.offerUpdate(app, url, version, size, hash)
        val extras = jobs.getPendingJob(1344)!!.extras
        val before = ShadowLog.getLogsForTag("MayakUpdateInstaller").size
        val job = Robolectric.buildService(MayakUpdateDownloadJob::class.java).create().get()
        job.onStartJob(jobParameters(1344, extras))
        repeat(100) {
            Thread.sleep(50)
            ShadowLog.getLogsForTag("MayakUpdateInstaller").drop(before).firstOrNull { "update_download_job_end" in it.msg }
                ?.let { return it.msg.substringAfter("outcome=") }
        }
        error("the download did not end")
    }

    @Test
    fun offerSchedulesTheDownloadOnlyForAnAcceptablePackage() {
        val url = "https://update-server.example/updates/packages/app-2.apk"
        assertTrue(MayakUpdateInstaller.offerUpdate(app, url, "2.0", 10, sha))
        assertEquals(url, jobs.getPendingJob(1344)!!.extras.getString("url"))
        jobs.cancelAll()
        // Refused in turn: plain http, another host, a path with .., size 0, size one byte over
        // 512 MiB, an uppercase hash and a hash one character short.
        val refused = listOf(
            listOf("http://update-server.example/updates/packages/a.apk", 10L, sha),
            listOf("https://elsewhere.example/updates/packages/a.apk", 10L, sha),
            listOf("https://update-server.example/updates/packages/../a.apk", 10L, sha),
            listOf(url, 0L, sha), listOf(url, 512L * 1024 * 1024 + 1, sha),
            listOf(url, 10L, sha.uppercase()), listOf(url, 10L, sha.drop(1)),
        )
        for ((bad, size, hash) in refused) assertFalse(MayakUpdateInstaller.offerUpdate(app, bad as String, "2.0", size as Long, hash as String))
        // No refused offer may leave a job behind.
        assertTrue(jobs.allPendingJobs.isEmpty())
    }

    @Test
    fun downloadedNewerApkIsInstalledAndItsStatusHandled() {
        val server = updateServer { Triple(200, apk, true) }
        val url = "https://update-server.example:${server.address.port}/updates/packages/app-2.apk"
        val installed = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        // With installed version code 0 the download is newer; the pending record then names
        // version code 1.
        installed.longVersionCode = 0
        assertEquals("done", download(url))
        server.stop(0)
        val pending = app.getSharedPreferences("mayak_update_pending", 0)
        val session = pending.getInt("session_id", -1)
        assertEquals(1L, pending.getLong("version_code", -1))
        val install = jobs.getPendingJob(1343)!!.extras
        assertEquals(session, install.getInt("session_id"))

        val job = Robolectric.buildService(MayakUpdateJob::class.java).create().get()
        // false tells the scheduler the job's work has ended.
        assertFalse(job.onStartJob(jobParameters(1343, install)))
        shadowOf(app.packageManager.packageInstaller).setSessionSucceeds(session)
        settle()
        // The session result comes back as a broadcast addressed to MayakUpdateStatusReceiver by
        // component.
        assertEquals(MayakUpdateStatusReceiver::class.java.name, shadowOf(app).broadcastIntents.last().component?.className)
        assertTrue(ShadowLog.getLogsForTag("MayakUpdateInstaller").any { it.msg.startsWith("MayakNet event=update_install_failed status=") })

        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        MayakUpdateStatusReceiver().onReceive(app, Intent("ru.dalreza.vpn.action.MAYAK_UPDATE_STATUS")
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm))
        // A pending-user-action status posts notification 1342 on the updates channel, and tapping
        // it opens the confirm intent.
        val notice = notifications.getNotification(1342)
        assertEquals("ru.dalreza.vpn.updates", notice.channelId)
        assertEquals(confirm.action, shadowOf(notice.contentIntent).savedIntent.action)

        installed.longVersionCode = 1
        // Once the installed version code reaches the pending one, the package-replaced broadcast
        // clears the pending session.
        MayakUpdateReceiver().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        assertEquals(-1, pending.getInt("session_id", -1))
    }

    @Test
    fun downloadFaultsFailOrRetryAsWritten() {
        var reply = Triple(200, apk, true)
        val server = updateServer { reply }
        val url = "https://update-server.example:${server.address.port}/updates/packages/app.apk"
        // Each case pairs a server reply and its expected outcome with the hash offered: a wrong
        // hash fails, a doubled body with no stated length fails, one byte short with no stated
        // length retries, one byte short with a stated length fails, and 503 retries.
        val cases = listOf(
            Triple(200, apk, true) to "failed" to sha.reversed(),
            Triple(200, apk + apk, false) to "failed" to sha,
            Triple(200, apk.copyOf(apk.size - 1), false) to "retry" to sha,
            Triple(200, apk.copyOf(apk.size - 1), true) to "failed" to sha,
            Triple(503, ByteArray(0), true) to "retry" to sha,
        )
        for ((answer, hash) in cases) {
            reply = answer.first
            assertEquals(answer.second, download(url, hash = hash))
        }
        assertEquals("done", download(url, version = "1.0"))
        server.stop(0)
        // Version 1.0 downloads as done, yet no install job is left scheduled.
        assertNull(jobs.getPendingJob(1343))
    }

    @Test
    fun replacedAppResumesAFreshTunnelOrPostsAReconnectNotice() {
        val config = xrayConfig()
        MayakResume.saveConnected(app, "xray", config)
        ShadowVpnService.setPrepareResult(null)
        MayakUpdateReceiver().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        val resume = shadowOf(app).nextStartedService
        // A fresh connected Xray session with consent already given is resumed: the receiver
        // starts XrayService with the resume action, which then connects.
        assertEquals(listOf(XrayService::class.java.name, MayakResume.ACTION_RESUME_AFTER_UPDATE), listOf(resume.component?.className, resume.action))
        val service = Robolectric.buildService(XrayService::class.java, resume).create().startCommand(0, 1).get()
        settle()
        assertEquals("CONNECTED", service.activeSession.source.state.value.name)
        service.disconnect()
        settle()

        MayakResume.saveConnected(app, "awg", awgConfig())
        ShadowVpnService.setPrepareResult(Intent())
        MayakUpdateReceiver().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        // When consent is still needed, the AWG session is not resumed; its freshness is cleared
        // and notification 1342 opens the connect activity.
        assertFalse(MayakResume.isFresh(app, "awg"))
        assertEquals(MayakConnectActivity::class.java.name, shadowOf(notifications.getNotification(1342).contentIntent).savedIntent.component?.className)

        app.getSystemService(NotificationManager::class.java)!!.cancelAll()
        MayakUpdateReceiver().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        // With nothing fresh left, a second replace posts no notice.
        assertNull(notifications.getNotification(1342))
        MayakLaunch.markManagedXray(app, true)
        MayakUpdateReceiver().onReceive(app, Intent(Intent.ACTION_MY_PACKAGE_REPLACED))
        // A managed Xray mark alone brings the reconnect notice back.
        assertEquals(MayakConnectActivity::class.java.name, shadowOf(notifications.getNotification(1342).contentIntent).savedIntent.component?.className)
    }
}
