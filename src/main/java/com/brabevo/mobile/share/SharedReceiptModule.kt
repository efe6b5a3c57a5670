package com.brabevo.mobile.share

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Puente JS ↔ nativo para el comparte-comprobante. El archivo puede llegar con
 * la app en frío (se lee getPending al montar) o con la app ya abierta (llega
 * por evento).
 */
class SharedReceiptModule(private val context: ReactApplicationContext) :
    ReactContextBaseJavaModule(context) {

    override fun getName(): String = NAME

    init {
        SharedReceipt.listener = { file ->
            if (context.hasActiveReactInstance()) context.emitDeviceEvent(EVENT, file?.toMap() ?: failedMap())
        }
    }

    /** Comparte recibido con la app en frío, si lo hubo. Un fallo pendiente
     *  devuelve `{ failed: true }`. */
    @ReactMethod
    fun getPending(promise: Promise) {
        promise.resolve(SharedReceipt.pending?.toMap() ?: if (SharedReceipt.failed) failedMap() else null)
    }

    /** Reinicia el estado al arrancar el flujo en JS. */
    @ReactMethod
    fun clear() = SharedReceipt.clear()

    private fun failedMap() = Arguments.createMap().apply { putBoolean("failed", true) }

    private fun SharedFile.toMap() = Arguments.createMap().apply {
        putString("uri", uri)
        putString("name", name)
        putString("type", type)
        putDouble("size", size.toDouble())
    }

    // Sin efecto: los eventos se emiten desde el listener.
    @ReactMethod fun addListener(eventName: String) {}
    @ReactMethod fun removeListeners(count: Double) {}

    companion object {
        const val NAME = "SharedReceipt"
        const val EVENT = "sharedReceipt"
    }
}
