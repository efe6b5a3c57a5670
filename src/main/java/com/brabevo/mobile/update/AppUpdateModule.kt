/*
 * Exposes a React Native module to JavaScript that downloads an update APK on a background thread
 * and hashes it as it writes. It then hands the verified file to the system installer. download
 * streams into a part file in the cache updates directory, emits throttled progress events, and
 * renames the file to the fixed APK name only when its SHA-256 hex matches. install accepts only
 * files under that same directory. The volatile running and cancelled flags are shared between the
 * bridge methods and the worker thread.
 */
package com.brabevo.mobile.update

import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlin.concurrent.thread

/**
 * Descarga el APK de la versión nueva, verifica su hash SHA-256 y abre el
 * instalador del sistema:
 *
 *  1. `canInstall()` indica si la app puede instalar paquetes; `openInstallSettings()`
 *     lleva a Ajustes para conceder ese permiso.
 *  2. `download(url, sha256)` escribe el archivo en un `.part`, va emitiendo
 *     progreso como evento y sólo lo renombra al destino final si el digest
 *     calculado coincide con el hash esperado.
 *  3. `install(path)` comparte el archivo mediante un `FileProvider` y abre el
 *     instalador estándar.
 */
class AppUpdateModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    @Volatile private var cancelled = false
    /**
     * Set before the worker starts and cleared in its finally, so every exit path, including early
     * rejects, allows the next download.
     */
    @Volatile private var running = false

    override fun getName(): String = NAME

    // Marca de tiempo de compilación y versión de la build.
    override fun getConstants(): Map<String, Any> = mapOf(
        "buildTime" to 1.796607217649E12,
        "versionName" to "1.0.5",
    )

    @ReactMethod
    fun canInstall(promise: Promise) {
        // Before Android 8.0 there is no per-app install permission, so true is returned; from O
        // on, the user's grant is queried.
        promise.resolve(
            Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                context.packageManager.canRequestPackageInstalls(),
        )
    }

    /** Lleva a Ajustes (permiso de fuentes desconocidas de ESTA app). */
    @ReactMethod
    fun openInstallSettings(promise: Promise) {
        try {
            // The package: URI opens the screen for this app only; NEW_TASK is needed because the
            // start comes from a non-activity context.
            val intent =
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}"),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            promise.resolve(null)
        } catch (e: RuntimeException) {
            promise.reject("SETTINGS", e)
        }
    }

    @ReactMethod
    fun download(url: String, sha256: String, promise: Promise) {
        // Keeps two workers from writing the same part file and sharing one cancelled flag.
        if (running) {
            promise.reject("BUSY", "Ya se está descargando")
            return
        }
        running = true
        // Reset so a cancel left over from an earlier download does not abort this one at once.
        cancelled = false

        thread(name = "app-update-download") {
            try {
                val dir = updatesDir()
                val partial = File(dir, "download.part")
                // Empties the whole updates directory, including any previously verified APK and
                // leftover part file.
                dir.listFiles()?.forEach { it.delete() }

                try {
                    val connection =
                        (URL(url).openConnection() as HttpURLConnection).apply {
                            connectTimeout = TIMEOUT_MS
                            readTimeout = TIMEOUT_MS
                            instanceFollowRedirects = true
                        }
                    val code = connection.responseCode
                    // Any non-2xx status, e.g. 404, rejects with "HTTP 404" before anything is
                    // written.
                    if (code !in 200..299) {
                        connection.disconnect()
                        promise.reject("HTTP", "HTTP $code")
                        return@thread
                    }
                    // -1 when the server sends no length; it is passed unchanged to progress
                    // events.
                    val total = connection.contentLengthLong
                    val digest = MessageDigest.getInstance("SHA-256")
                    var received = 0L
                    var lastEmit = 0L

                    connection.inputStream.use { input ->
                        FileOutputStream(partial).use { output ->
                            val buffer = ByteArray(BUFFER_SIZE)
                            while (true) {
                                // Checked before each read, so a cancel takes effect after the
                                // current chunk or a blocked read that can last up to the 30 s
                                // timeout.
                                if (cancelled) break
                                val read = input.read(buffer)
                                if (read < 0) break
                                output.write(buffer, 0, read)
                                // Hashing exactly the bytes written avoids a second pass over the
                                // file.
                                digest.update(buffer, 0, read)
                                received += read
                                val now = System.currentTimeMillis()
                                // lastEmit starts at 0, so the first chunk emits; after that, at
                                // most one event every 250 ms, e.g. about 40 for a 10 s download.
                                if (now - lastEmit >= EMIT_EVERY_MS) {
                                    lastEmit = now
                                    emit(received, total)
                                }
                            }
                        }
                    }
                    connection.disconnect()

                    if (cancelled) {
                        partial.delete()
                        promise.reject("CANCELLED", "Descarga cancelada")
                        return@thread
                    }

                    // Final event so the UI sees the full count even if the last chunk fell inside
                    // the throttle window.
                    emit(received, total)

                    val actual =
                        digest.digest().joinToString("") { "%02x".format(it) }
                    if (!actual.equals(sha256, ignoreCase = true)) {
                        partial.delete()
                        promise.reject("CHECKSUM", "El archivo descargado no coincide")
                        return@thread
                    }

                    val dest = File(dir, APK_NAME)
                    // Only a verified file ever gets the APK name.
                    if (partial.renameTo(dest)) {
                        promise.resolve(dest.absolutePath)
                    } else {
                        partial.delete()
                        promise.reject("NETWORK", "No se pudo guardar el archivo")
                    }
                } catch (e: IOException) {
                    // Timeouts and stream errors end here; the part file is removed.
                    partial.delete()
                    promise.reject("NETWORK", e)
                }
            } finally {
                running = false
            }
        }
    }

    @ReactMethod
    fun cancel() {
        cancelled = true
    }

    @ReactMethod
    fun install(path: String, promise: Promise) {
        val file = File(path)
        // The trailing separator stops a sibling directory such as updates2 from matching the
        // prefix.
        val root = updatesDir().canonicalPath + File.separator
        // Canonical paths resolve .. segments and symlinks, so only existing files inside the
        // updates directory pass.
        if (!file.isFile || !file.canonicalPath.startsWith(root)) {
            promise.reject("MISSING", "No está el archivo descargado")
            return
        }
        try {
            // getUriForFile throws IllegalArgumentException if no provider with this authority
            // covers the file; the catch below reports it as INSTALL.
            val uri =
                FileProvider.getUriForFile(
                    context,
                    "${context.packageName}.updates",
                    file,
                )
            // The read grant lets the installer open the content URI.
            val intent =
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, APK_MIME)
                    .addFlags(
                        Intent.FLAG_GRANT_READ_URI_PERMISSION or
                            Intent.FLAG_ACTIVITY_NEW_TASK,
                    )
            context.startActivity(intent)
            promise.resolve(null)
        } catch (e: RuntimeException) {
            promise.reject("INSTALL", e)
        }
    }

    /** Directorio de cache dedicado a actualizaciones. */
    private fun updatesDir(): File = File(context.cacheDir, "updates").apply { mkdirs() }

    private fun emit(received: Long, total: Long) {
        // Skips events while no JS instance is active.
        if (!context.hasActiveReactInstance()) return
        val params: WritableMap = Arguments.createMap()
        // Longs travel as doubles; a total of -1 means the length is unknown.
        params.putDouble("received", received.toDouble())
        params.putDouble("total", total.toDouble())
        context.emitDeviceEvent(EVENT, params)
    }

    /**
     * Present for the JS NativeEventEmitter; events are emitted whether or not listeners exist.
     */
    @ReactMethod
    fun addListener(eventName: String) {
        // Sin efecto.
    }

    @ReactMethod
    fun removeListeners(count: Double) {
        // Sin efecto.
    }

    companion object {
        const val NAME = "AppUpdate"
        const val EVENT = "appUpdateProgress"
        private const val APK_MIME = "application/vnd.android.package-archive"
        private const val APK_NAME = "brabevo-update.apk"
        private const val BUFFER_SIZE = 64 * 1024
        private const val TIMEOUT_MS = 30_000
        private const val EMIT_EVERY_MS = 250L
    }
}
