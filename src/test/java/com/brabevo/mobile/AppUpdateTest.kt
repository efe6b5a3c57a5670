/*
 * Robolectric tests of the app-update module against a local HTTP server on a loopback port. Each
 * test launches MainActivity so the host creates its modules, then drives download, install,
 * canInstall and openInstallSettings through JsSide, reading each promise's value or rejection
 * code. The server serves a known APK body and a slow path that stalls halfway, so a test can
 * catch a download in progress. Downloads land in the cache's updates folder, whose contents are
 * checked after success and after failure.
 */
package com.brabevo.mobile

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.brabevo.mobile.update.AppUpdateModule
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppUpdateTest {
    /**
     * 200,000 bytes of the repeating pattern 0, 1, …, 127, -128, …, -1 (each index truncated to a
     * byte), so a lost, reordered or cut chunk fails the byte comparison.
     */
    private val apk = ByteArray(200_000) { it.toByte() }
    /**
     * Lowercase hex, 64 characters, the form download() is given; a wrong sum of the same length
     * is used to reach the CHECKSUM rejection.
     */
    private val sha256 = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
    /**
     * Holds the /lenta handler halfway; it is counted down in the busy test and again in stop(),
     * so no handler thread stays blocked after a test.
     */
    private val release = CountDownLatch(1)

    /** Sirve el APK en /app.apk; /lenta envía la mitad y espera a [release]; lo demás, 404. */
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/") { exchange ->
            when (exchange.requestURI.path) {
                "/app.apk" -> {
                    // Content-Length is the full size, which the module is expected to report as
                    // the total of its first progress event.
                    exchange.sendResponseHeaders(200, apk.size.toLong())
                    exchange.responseBody.write(apk)
                }
                "/lenta" -> {
                    exchange.sendResponseHeaders(200, apk.size.toLong())
                    // The flush pushes the first 100,000 bytes to the client, so a progress event
                    // can arrive while the rest is withheld.
                    exchange.responseBody.apply { write(apk, 0, apk.size / 2); flush() }
                    release.await()
                    exchange.responseBody.write(apk, apk.size / 2, apk.size - apk.size / 2)
                }
                else -> exchange.sendResponseHeaders(404, -1)
            }
            exchange.close()
        }
        start()
    }

    /**
     * setup() runs onCreate, and ReactActivity's onCreate reads the host's context, so the modules
     * exist before JsSide looks them up.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val js = JsSide(activity)
    private val module = js.module<AppUpdateModule>(AppUpdateModule.NAME)
    private val updates = File(activity.cacheDir, "updates")

    @After fun stop() {
        release.countDown()
        server.stop(0)
    }

    private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

    /** Espera además a que termine el hilo de la descarga: hasta entonces otra llamada sería BUSY. */
    private fun download(path: String, sha: String = sha256) =
        js.call { module.download(url(path), sha, it) }.also {
            Thread.getAllStackTraces().keys.filter { it.name == "app-update-download" }.forEach(Thread::join)
        }

    @Test fun downloadIsVerifiedThenInstalled() {
        val progress = js.listen(AppUpdateModule.EVENT)

        val path = download("/app.apk").value as String
        assertEquals(File(updates, "brabevo-update.apk").absolutePath, path)
        assertArrayEquals(apk, File(path).readBytes())
        assertEquals(apk.size.toDouble(), progress.next()["total"])
        // Only the final file is left in the folder, with no temporary file beside it.
        assertEquals(listOf("brabevo-update.apk"), updates.list()!!.toList())

        // A null code means the promise resolved rather than rejected.
        assertEquals(null, js.call { module.install(path, it) }.code)
        val installer = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, installer.action)
        // The APK is handed to the installer as a content URI under the updates authority with
        // read permission, not as a file path.
        assertEquals("content://com.brabevo.mobile.updates/updates/brabevo-update.apk", installer.data.toString())
        assertEquals("application/vnd.android.package-archive", installer.type)
        assertTrue(installer.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test fun failedDownloadsRejectAndLeaveNoFile() {
        // Sixty-four zeros have the right length but not the right digest; after the rejection the
        // updates folder must be empty.
        assertEquals("CHECKSUM", download("/app.apk", sha = "0".repeat(64)).code)
        assertEquals(emptyList<String>(), updates.list()!!.toList())
        assertEquals("HTTP", download("/falta").code)
        // With the server stopped the connection is refused, which must map to NETWORK rather than
        // HTTP.
        server.stop(0)
        assertEquals("NETWORK", download("/app.apk").code)
    }

    @Test fun secondDownloadIsBusyAndCancelRejects() {
        val progress = js.listen(AppUpdateModule.EVENT)
        // Not awaited here: this promise can only settle after release is counted down, so the
        // test keeps it and awaits it later.
        val first = JsPromise().also { module.download(url("/lenta"), sha256, it) }
        // Waiting for the first progress event makes sure the first download is running before the
        // second call.
        progress.next()

        assertEquals("BUSY", js.call { module.download(url("/app.apk"), sha256, it) }.code)
        // cancel() comes before release, so the handler then sends the rest; the test still
        // expects CANCELLED and no download.part left.
        module.cancel()
        release.countDown()
        assertEquals("CANCELLED", first.await().code)
        assertFalse(File(updates, "download.part").exists())
    }

    @Test fun installOutsideTheUpdatesFolderIsMissing() {
        val other = File(activity.cacheDir, "brabevo-update.apk").apply { writeBytes(apk) }
        // Same name and bytes as a real update but outside the updates folder; the test expects
        // MISSING and no activity started.
        assertEquals("MISSING", js.call { module.install(other.path, it) }.code)
        assertEquals(null, shadowOf(activity.application).nextStartedActivity)
    }

    @Test fun installPermissionIsAskedInSettings() {
        // Robolectric reports install permission as not granted until the shadow package manager
        // allows it.
        assertEquals(false, js.call(module::canInstall).value)
        shadowOf(activity.packageManager).setCanRequestPackageInstalls(true)
        assertEquals(true, js.call(module::canInstall).value)

        js.call(module::openInstallSettings)
        val settings = shadowOf(activity.application).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        // The settings screen is opened for this app's own package.
        assertEquals(Uri.parse("package:com.brabevo.mobile"), settings.data)
    }
}
