// Sustituto de React Native, que no puede ejecutarse aquí (ni su motor JS ni su puente nativo):
// sólo la parte del host que la app llama para arrancar. Ver README.md.
package com.facebook.react

import android.app.Activity
import android.app.Application
import android.os.Bundle
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

interface ReactPackage {
    fun createNativeModules(context: ReactApplicationContext): List<NativeModule>

    fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>>
}

interface ReactApplication {
    val reactNativeHost: ReactNativeHost
}

/** Crea una sola vez el contexto y los módulos de [getPackages]; desde entonces la instancia está activa. */
abstract class ReactNativeHost(private val application: Application) {
    protected abstract fun getPackages(): List<ReactPackage>

    val reactContext: ReactApplicationContext by lazy {
        ReactApplicationContext(application).apply {
            modules = getPackages().flatMap { it.createNativeModules(this) }.associateBy { it.getName() }
        }
    }
}

/** Actividad que arranca el host de la app al crearse. */
open class ReactActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (application as ReactApplication).reactNativeHost.reactContext
    }
}
