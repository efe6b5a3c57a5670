package com.brabevo.mobile

import android.content.Intent
import android.os.Bundle
import com.brabevo.mobile.share.SharedReceipt
import com.facebook.react.ReactActivity

/** Entrega al [SharedReceipt] el intent de arranque y cada intent nuevo (la app ya abierta). */
class MainActivity : ReactActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SharedReceipt.handle(this, intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        SharedReceipt.handle(this, intent)
    }
}
