package com.brabevo.mobile

import android.content.Intent
import android.net.Uri
import com.brabevo.mobile.share.SharedReceiptModule
import com.brabevo.mobile.update.AppUpdateModule
import java.io.File
import java.net.URLConnection
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Arranca la app como lo haría el sistema y hace de lado JS, nada más (`mvn test` no lo corre):
 *
 *     mvn test -Dtest=Example -Dreceipts=factura.pdf,foto.jpg
 *     mvn test -Dtest=Example -Durl=http://127.0.0.1:8000/app.apk -Dsha256=<hash>
 *
 * El primer comprobante abre la app compartido; cada uno de los siguientes llega con la app abierta.
 * Los comprobantes recibidos se copian a target/example/.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    private val receipts =
        System.getProperty("receipts").orEmpty().split(',').filter { it.isNotBlank() }.map { File(it).absoluteFile }
    private val controller =
        Robolectric.buildActivity(MainActivity::class.java, receipts.firstOrNull()?.let(::share)).setup()
    private val js = JsSide(controller.get())

    @Test fun run() {
        if (receipts.isNotEmpty()) receive()
        val url = System.getProperty("url").orEmpty()
        if (url.isNotEmpty()) update(url, System.getProperty("sha256").orEmpty())
    }

    /** Como lo comparte otra app: `file://` y el tipo que indica el nombre. */
    private fun share(file: File) =
        Intent(Intent.ACTION_SEND)
            .setType(URLConnection.guessContentTypeFromName(file.name))
            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))

    private fun receive() {
        val module = js.module<SharedReceiptModule>(SharedReceiptModule.NAME)
        val ignored = controller.get().intent.action == Intent.ACTION_SEND
        println("${receipts[0].name}: getPending() -> ${if (ignored) "ignorado" else keep(js.poll(module::getPending))}")
        val events = js.listen(SharedReceiptModule.EVENT)
        for (file in receipts.drop(1)) {
            val intent = share(file)
            controller.newIntent(intent)
            println("${file.name}: sharedReceipt -> ${if (intent.action == Intent.ACTION_SEND) "ignorado" else keep(events.next())}")
        }
    }

    /** Como JS lo subiría, se guarda una copia en target/example/: la caché de Robolectric se borra al salir. */
    private fun keep(receipt: Any?): String? {
        val file = ((receipt as Map<*, *>?)?.get("uri") as String?)?.let { File(Uri.parse(it).path!!) } ?: return show(receipt)
        val copy = file.copyTo(File("target/example", file.name), true)
        return "${show(receipt)}, copia en ${copy.path}"
    }

    private fun update(url: String, sha256: String) {
        val module = js.module<AppUpdateModule>(AppUpdateModule.NAME)
        val started = shadowOf(controller.get().application)
        println("constantes: ${module.getConstants()}")
        println("canInstall() -> ${js.call(module::canInstall)}")
        println("openInstallSettings() -> ${js.call(module::openInstallSettings)}, inicia ${show(started.nextStartedActivity)}")
        val progress = js.listen(AppUpdateModule.EVENT)
        val download = js.call { module.download(url, sha256, it) }
        progress.forEach { println("appUpdateProgress -> ${show(it)}") }
        println("download() -> $download")
        val path = download.value as? String ?: return
        println("install() -> ${js.call { module.install(path, it) }}, inicia ${show(started.nextStartedActivity)}")
    }

    private fun show(intent: Intent?) =
        intent?.run { "{action: $action, data: $data, type: $type, flags: 0x${Integer.toHexString(flags)}}" }

    /** Como lo imprimiría JS: los números enteros, sin decimales. */
    private fun show(map: Any?) =
        (map as Map<*, *>?)?.entries?.joinToString(", ", "{", "}") { (key, value) ->
            "$key: ${if (value is Double && value % 1 == 0.0) value.toLong() else value}"
        }
}
