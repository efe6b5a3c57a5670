package com.brabevo.mobile

import android.content.Context
import com.facebook.react.ReactApplication
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.WritableMap
import java.util.concurrent.BlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Hace de lado JS para las pruebas y el ejemplo: toma los módulos que creó el host de la app
 * por su nombre, escucha sus eventos y espera sus promesas. Los mapas se leen como JS los vería.
 */
class JsSide(context: Context) {
    private val reactContext =
        (context.applicationContext as ReactApplication).reactNativeHost.reactContext

    @Suppress("UNCHECKED_CAST")
    fun <T : NativeModule> module(name: String): T = reactContext.getNativeModule(name) as T

    fun listen(eventName: String): BlockingQueue<Map<String, Any?>> =
        LinkedBlockingQueue<Map<String, Any?>>().also { queue ->
            reactContext.addDeviceEventListener(eventName) { queue.add((it as WritableMap).toHashMap()) }
        }

    /** Llama a un método con promesa y espera a que se cumpla. */
    fun call(method: (Promise) -> Unit): JsPromise = JsPromise().also(method).await()

    /** Repite [method] hasta que resuelva algo distinto de null, como haría JS al montar. */
    fun poll(method: (Promise) -> Unit): Any? {
        repeat(200) {
            call(method).value?.let { return it }
            Thread.sleep(50)
        }
        return null
    }
}

fun <T> BlockingQueue<T>.next(): T = poll(20, TimeUnit.SECONDS) ?: error("No llegó el evento")

class JsPromise : Promise {
    private val done = CountDownLatch(1)
    var value: Any? = null
        private set
    var code: String? = null
        private set
    var message: String? = null
        private set

    override fun resolve(value: Any?) {
        this.value = (value as? WritableMap)?.toHashMap() ?: value
        done.countDown()
    }

    override fun reject(code: String, message: String?) {
        this.code = code
        this.message = message
        done.countDown()
    }

    override fun reject(code: String, throwable: Throwable?) = reject(code, throwable?.toString())

    override fun toString() = code?.let { "rechaza $it: $message" } ?: "resuelve $value"

    fun await(): JsPromise = apply { check(done.await(20, TimeUnit.SECONDS)) { "La promesa no se cumplió" } }
}
