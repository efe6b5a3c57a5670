package com.brabevo.mobile.share

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import kotlin.concurrent.thread

/**
 * Recibe el comprobante que otra app comparte por el menú «Compartir» del sistema
 * (share sheet), ya sea PDF o imagen.
 *
 * Al recibirlo: copia el archivo a cacheDir, lo reduce si es imagen (~1600 px / 85%),
 * y deja el intent en MAIN para que no se reprocese.
 *
 * Buffer + listener, tolerante al orden: el intent puede llegar antes o
 * después de que el JS esté escuchando.
 */
object SharedReceipt {
    private const val TAG = "SharedReceipt"
    private const val MAX_SIDE = 1600
    private const val DIR = "shared-receipt"

    const val PDF = "application/pdf"

    /** Comprobante listo para enviar a JS (≤ 1 a la vez; el más reciente gana). */
    @Volatile var pending: SharedFile? = null
        private set

    /** El último comparte llegó pero el archivo no se pudo leer. Señal para que
     *  la UI muestre un aviso; se limpia con [clear]. */
    @Volatile var failed: Boolean = false
        private set

    /** Se notifica al recibir un comprobante; nulo = compartido fallido. */
    @Volatile var listener: ((SharedFile?) -> Unit)? = null

    /**
     * Procesa un intent entrante. Si trae un comprobante compatible, lo
     * copia a caché en segundo plano y emite al listener. Si el archivo no se
     * puede leer, marca [failed] y emite null.
     */
    fun handle(context: Context, intent: Intent?) {
        if (intent?.action != Intent.ACTION_SEND) return
        val uri = streamOf(intent)?.takeUnless { isPrivate(context, it) } ?: return
        val type = context.contentResolver.getType(uri) ?: intent.type ?: return
        if (type != PDF && !type.startsWith("image/")) return

        // Consumir el intent para que no se reemita.
        intent.action = Intent.ACTION_MAIN

        // I/O en segundo plano: nunca bloquear el hilo que atiende el intent.
        // Si se copia bien reemplaza al anterior.
        val ctx = context.applicationContext
        thread(name = TAG) {
            try {
                val file = copy(ctx, uri, type)
                pending = file
                failed = false
                listener?.invoke(file)
            } catch (e: Exception) {
                Log.w(TAG, "No se pudo leer el archivo compartido", e)
                // Se emite null para que la UI pueda mostrar el fallo.
                pending = null
                failed = true
                listener?.invoke(null)
            }
        }
    }

    /** Reinicia el estado pendiente y el fallo. */
    fun clear() {
        pending = null
        failed = false
    }

    private fun streamOf(intent: Intent): Uri? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)
        else @Suppress("DEPRECATION") intent.getParcelableExtra(Intent.EXTRA_STREAM)

    /** Un file:// dentro de los datos privados de la app no es un comprobante de otra app. */
    private fun isPrivate(context: Context, uri: Uri): Boolean =
        uri.scheme == "file" && uri.path?.let { File(it).canonicalFile.startsWith(context.dataDir.canonicalFile) } == true

    /** Copia el comprobante a cacheDir. */
    private fun copy(context: Context, uri: Uri, type: String): SharedFile {
        val dir = File(context.cacheDir, DIR).apply {
            deleteRecursively()
            mkdirs()
        }
        val ts = System.currentTimeMillis()
        return if (type == PDF) {
            val out = File(dir, "comprobante-$ts.pdf")
            context.contentResolver.openInputStream(uri).use { input ->
                requireNotNull(input) { "Sin contenido" }
                FileOutputStream(out).use { input.copyTo(it) }
            }
            SharedFile(Uri.fromFile(out).toString(), out.name, PDF, out.length())
        } else {
            val out = File(dir, "comprobante-$ts.jpg")
            val bmp = decodeScaled(context, uri)
            FileOutputStream(out).use { bmp.compress(Bitmap.CompressFormat.JPEG, 85, it) }
            bmp.recycle()
            SharedFile(Uri.fromFile(out).toString(), out.name, "image/jpeg", out.length())
        }
    }

    /**
     * Decodifica la imagen re-escalada a [MAX_SIDE] px por el lado mayor y con la
     * orientación EXIF aplicada (las fotos de cámara suelen guardarse rotadas).
     */
    private fun decodeScaled(context: Context, uri: Uri): Bitmap {
        val resolver = context.contentResolver
        // 1) Medir sin decodificar píxeles.
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, bounds) }

        // 2) Decodificar con la mayor potencia de 2 que aún deja ≥ MAX_SIDE.
        var sample = 1
        while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) sample *= 2

        val decoded = BitmapFactory.Options().apply { inSampleSize = sample }
        var bmp = resolver.openInputStream(uri).use { BitmapFactory.decodeStream(it, null, decoded) }
            ?: throw IllegalArgumentException("Imagen no válida")

        // 3) Escala fina + rotación EXIF en una sola transformación / una copia.
        val matrix = Matrix()
        val side = maxOf(bmp.width, bmp.height)
        if (side > MAX_SIDE) matrix.postScale(MAX_SIDE.toFloat() / side, MAX_SIDE.toFloat() / side)
        val orientation = try {
            resolver.openInputStream(uri).use { input ->
                if (input == null) ExifInterface.ORIENTATION_UNDEFINED
                else ExifInterface(input).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED
                )
            }
        } catch (e: Exception) {
            ExifInterface.ORIENTATION_UNDEFINED
        }
        val degrees = when (orientation) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
        if (degrees != 0) matrix.postRotate(degrees.toFloat())

        if (!matrix.isIdentity) {
            val out = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matrix, true)
            if (out !== bmp) bmp.recycle()
            bmp = out
        }
        return bmp
    }
}
