package com.brabevo.mobile

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.media.ExifInterface
import android.net.Uri
import com.brabevo.mobile.share.SharedReceipt
import com.brabevo.mobile.share.SharedReceiptModule
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SharedReceiptTest {
    @get:Rule val tmp = TemporaryFolder()

    /**
     * SharedReceipt is called without an instance, so what it holds outlives the activity;
     * clearing after every test keeps one test's pending receipt out of the next.
     */
    @After fun reset() = SharedReceipt.clear()

    private fun share(file: File, type: String) =
        Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))

    private fun pdf() = tmp.newFile("factura.pdf").apply { writeBytes("%PDF-1.4\ncomprobante\n%%EOF".toByteArray()) }

    private fun launch(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /**
     * poll tries up to 200 times 50 ms, about 10 s; if nothing arrives it returns null and the
     * cast to Map throws, failing the test.
     */
    private fun JsSide.pending() = poll(module<SharedReceiptModule>(SharedReceiptModule.NAME)::getPending) as Map<*, *>

    private fun fileOf(receipt: Map<*, *>) = File(Uri.parse(receipt["uri"] as String).path!!)

    @Test fun pdfSharedAtLaunchIsCopiedForGetPending() {
        val pdf = pdf()
        val activity = launch(share(pdf, SharedReceipt.PDF)).get()

        val pending = JsSide(activity).pending()
        // Once handled, the launch intent's action is expected to become ACTION_MAIN.
        assertEquals(Intent.ACTION_MAIN, activity.intent.action)
        assertEquals(SharedReceipt.PDF, pending["type"])
        assertTrue(pending["name"] as String, (pending["name"] as String).matches(Regex("comprobante-\\d+\\.pdf")))
        val copy = fileOf(pending)
        assertEquals(File(activity.cacheDir, "shared-receipt"), copy.parentFile)
        assertArrayEquals(pdf.readBytes(), copy.readBytes())
        // Size arrives as a Double, since WritableMap only takes doubles for numbers.
        assertEquals(pdf.length().toDouble(), pending["size"])
    }

    @Test fun photoIsScaledAndTurnedByItsExif() {
        // Mitad izquierda roja, derecha azul; EXIF 6 = girar 90° a la derecha para verla.
        val photo = tmp.newFile("foto.jpg")
        val bitmap = Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).apply {
            drawColor(Color.RED)
            drawRect(1500f, 0f, 3000f, 2000f, Paint().apply { color = Color.BLUE })
        }
        photo.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        ExifInterface(photo.path).apply {
            setAttribute(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_ROTATE_90.toString())
            saveAttributes()
        }

        val pending = JsSide(launch(share(photo, "image/jpeg")).get()).pending()
        assertEquals("image/jpeg", pending["type"])
        assertTrue((pending["name"] as String).endsWith(".jpg"))
        val out = BitmapFactory.decodeFile(fileOf(pending).path)
        // Turned by EXIF, the 3000×2000 image becomes 2000×3000; scaled so its long side is 1600,
        // the width is 2000×1600/3000 ≈ 1066.7, rounded to 1067.
        assertEquals(1067, out.width)
        assertEquals(1600, out.height)
        // Turned clockwise, the red left half becomes the top, so (533, 400) must be red and (533,
        // 1200) blue.
        assertTrue(Color.red(out.getPixel(533, 400)) > 200 && Color.blue(out.getPixel(533, 400)) < 60)
        assertTrue(Color.blue(out.getPixel(533, 1200)) > 200 && Color.red(out.getPixel(533, 1200)) < 60)
    }

    @Test fun shareWhileOpenReachesTheListener() {
        val controller = launch()
        val events = JsSide(controller.get()).listen(SharedReceiptModule.EVENT)
        val pdf = pdf()

        // newIntent on the running activity goes through onNewIntent, so the receipt reaches the
        // listener as an event.
        controller.newIntent(share(pdf, SharedReceipt.PDF))
        val event = events.next()
        assertEquals(SharedReceipt.PDF, event["type"])
        assertArrayEquals(pdf.readBytes(), fileOf(event).readBytes())
    }

    @Test fun unreadableShareFailsAndOtherIntentsAreIgnored() {
        val controller = launch()
        val js = JsSide(controller.get())
        val module = js.module<SharedReceiptModule>(SharedReceiptModule.NAME)
        val events = js.listen(SharedReceiptModule.EVENT)

        // A missing file still gives a result: the event and getPending both carry only failed =
        // true until clear().
        controller.newIntent(share(File(tmp.root, "no-existe.pdf"), SharedReceipt.PDF))
        assertEquals(mapOf("failed" to true), events.next())
        assertEquals(mapOf("failed" to true), js.call(module::getPending).value)
        module.clear()
        assertNull(js.call(module::getPending).value)

        val pdf = pdf()
        val text = share(pdf, "text/plain")
        val view = Intent(Intent.ACTION_VIEW).setType(SharedReceipt.PDF).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdf))
        // A file from the app's own filesDir, shared like any other, must also be ignored.
        val own = share(pdf.copyTo(File(controller.get().filesDir, "privado.pdf")), SharedReceipt.PDF)
        controller.newIntent(text).newIntent(view).newIntent(own)
        // Unchanged actions show none of the three was handled, unlike a launch share whose action
        // becomes ACTION_MAIN.
        assertEquals(Intent.ACTION_SEND, text.action)
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Intent.ACTION_SEND, own.action)
        assertNull(js.call(module::getPending).value)
    }
}
