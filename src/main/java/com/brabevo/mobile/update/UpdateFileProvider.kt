package com.brabevo.mobile.update

import androidx.core.content.FileProvider

/**
 * `FileProvider` propio para servir el APK de actualización.
 */
class UpdateFileProvider : FileProvider()
