package es.cynovex.privchat.demonio

import es.cynovex.p2pmsg.storage.ContentVault
import org.bouncycastle.crypto.digests.SHA3Digest
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import java.io.File
import java.security.SecureRandom

/**
 * Calcula de antemano la dirección `.onion` (Tor v3) de un servicio oculto a partir de su semilla
 * Ed25519, guardada envuelta con [ContentVault].
 */
object OnionPrevisto {
    private const val VERSION: Byte = 3

    private const val SEMILLA_BYTES = 32

    /**
     * La dirección del servicio cuya semilla está envuelta en [vault]. Si el fichero no existe
     * todavía, se crea ahora una semilla nueva con `SecureRandom`.
     */
    fun direccion(
        vault: File,
        contentKey: ByteArray?,
    ): String {
        return deSemilla(semilla(vault, contentKey))
    }

    /** La dirección v3 de una semilla Ed25519 de 32 bytes. */
    fun deSemilla(semilla: ByteArray): String {
        require(semilla.size == SEMILLA_BYTES) { "la semilla del onion son $SEMILLA_BYTES bytes" }
        val clave = Ed25519PrivateKeyParameters(semilla, 0).generatePublicKey().encoded
        return deClave(clave)
    }

    /** La dirección v3 de una clave pública Ed25519 de 32 bytes: `base32(clave ‖ suma(2) ‖ versión(1))`. */
    fun deClave(clave: ByteArray): String {
        val sumaCompleta = ByteArray(32)
        SHA3Digest(256).apply {
            // The byte count equals the string length because the text is ASCII.
            update(".onion checksum".toByteArray(Charsets.US_ASCII), 0, ".onion checksum".length)
            update(clave, 0, clave.size)
            update(VERSION)
            doFinal(sumaCompleta, 0)
        }
        // 32 + 2 + 1 = 35 bytes = 280 bits, exactly 56 base32 characters with no padding.
        val payload = clave + sumaCompleta.copyOf(2) + byteArrayOf(VERSION)
        return base32(payload) + ".onion"
    }

    /** Lee la semilla —o la crea, sellada, si no existe— y la da en claro. */
    private fun semilla(
        vault: File,
        contentKey: ByteArray?,
    ): ByteArray {
        // An existing vault always wins, so the address stays stable. A seed is only generated on
        // the first call.
        if (vault.exists()) return ContentVault.unwrap(contentKey, vault.readBytes())
        val semilla = ByteArray(SEMILLA_BYTES).also { SecureRandom().nextBytes(it) }
        val envuelta = ContentVault.wrap(contentKey, semilla)
        vault.parentFile?.mkdirs()
        // The seed is written to a .tmp file and then renamed, so the vault is never half-written.
        // If the rename fails, it is written in place.
        val tmp = File(vault.parentFile, vault.name + ".tmp")
        tmp.writeBytes(envuelta)
        if (!tmp.renameTo(vault)) {
            vault.writeBytes(envuelta)
            tmp.delete()
        }
        return semilla
    }

    /** Base32 RFC 4648 en minúsculas, sin relleno (el de las direcciones `.onion`). */
    private fun base32(datos: ByteArray): String {
        val alfabeto = "abcdefghijklmnopqrstuvwxyz234567"
        val sb = StringBuilder()
        var buffer = 0
        var bits = 0
        for (b in datos) {
            // Only the low bits are read through the mask. bits never exceeds 12, so the old high
            // bits do not matter.
            buffer = (buffer shl 8) or (b.toInt() and 0xff)
            bits += 8
            while (bits >= 5) {
                sb.append(alfabeto[(buffer shr (bits - 5)) and 0x1f])
                bits -= 5
            }
        }
        // Leftover bits are zero-filled on the right.
        if (bits > 0) sb.append(alfabeto[(buffer shl (5 - bits)) and 0x1f])
        return sb.toString()
    }
}
