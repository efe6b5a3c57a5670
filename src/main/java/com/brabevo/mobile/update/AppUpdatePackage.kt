/*
 * Registers one AppUpdateModule per React context and no view managers, making the AppUpdate
 * native module available to JavaScript.
 */
package com.brabevo.mobile.update

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

/**
 * Registra el [AppUpdateModule] en React Native.
 */
class AppUpdatePackage : ReactPackage {
    override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
        listOf(AppUpdateModule(context))

    override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
