// Sustituto del puente de React Native, que no puede ejecutarse aquí: no hay motor JS, y quien
// hace de lado JS toma los módulos por su nombre y escucha los eventos. Ver README.md.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

interface NativeModule {
    fun getName(): String
}

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

abstract class ReactContextBaseJavaModule(context: ReactApplicationContext) : NativeModule {
    open fun getConstants(): Map<String, Any>? = null
}

interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String, message: String?)

    fun reject(code: String, throwable: Throwable?)
}

/** Mapa que se envía al lado JS; éste lo lee con [toHashMap]. */
class WritableMap {
    private val values = LinkedHashMap<String, Any?>()

    fun putString(key: String, value: String?) { values[key] = value }

    fun putDouble(key: String, value: Double) { values[key] = value }

    fun putBoolean(key: String, value: Boolean) { values[key] = value }

    fun toHashMap(): HashMap<String, Any?> = LinkedHashMap(values)
}

object Arguments {
    fun createMap(): WritableMap = WritableMap()
}

/** Contexto de la instancia: guarda sus módulos y entrega cada evento a los oyentes de su nombre. */
class ReactApplicationContext(base: Context) : ContextWrapper(base) {
    @Volatile internal var modules: Map<String, NativeModule> = emptyMap()
    private val listeners = ConcurrentHashMap<String, CopyOnWriteArrayList<(Any?) -> Unit>>()

    fun hasActiveReactInstance(): Boolean = modules.isNotEmpty()

    fun getNativeModule(name: String): NativeModule? = modules[name]

    fun addDeviceEventListener(eventName: String, listener: (Any?) -> Unit) {
        listeners.getOrPut(eventName) { CopyOnWriteArrayList() }.add(listener)
    }

    fun emitDeviceEvent(eventName: String, params: Any?) {
        listeners[eventName]?.forEach { it(params) }
    }
}
