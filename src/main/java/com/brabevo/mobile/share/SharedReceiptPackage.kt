/*
 * Registers the shared-receipt bridge with React Native by exposing one native module and no view
 * managers.
 */
package com.brabevo.mobile.share

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class SharedReceiptPackage : ReactPackage {
    /**
     * Each new module replaces SharedReceipt's single listener with its own.
     */
    override fun createNativeModules(context: ReactApplicationContext): List<NativeModule> =
        listOf(SharedReceiptModule(context))

    override fun createViewManagers(context: ReactApplicationContext): List<ViewManager<*, *>> =
        emptyList()
}
