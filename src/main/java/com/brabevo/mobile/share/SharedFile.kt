package com.brabevo.mobile.share

/**
 * Archivo recibido por el menú «Compartir» del sistema, ya copiado a la caché
 * de la app. La [uri] es un `file://`.
 */
data class SharedFile(
    val uri: String,
    val name: String,
    val type: String,
    val size: Long,
)
