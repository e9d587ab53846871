package es.cynovex.p2pmsg.storage

import es.cynovex.p2pmsg.crypto.CryptoPrimitives

/** Contenido en disco cifrado con la clave de contenido (derivada de la maestra); sin clave, tal cual. */
object ContentVault {
    fun wrap(contentKey: ByteArray?, bytes: ByteArray): ByteArray =
        if (contentKey == null) bytes else CryptoPrimitives.sellar(contentKey, bytes)

    fun unwrap(contentKey: ByteArray?, bytes: ByteArray): ByteArray =
        if (contentKey == null) bytes else CryptoPrimitives.abrir(contentKey, bytes)
}
