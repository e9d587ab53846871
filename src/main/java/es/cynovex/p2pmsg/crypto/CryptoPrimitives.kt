/*
 * Gathers the cryptographic building blocks the rest of the program calls: random bytes, SHA-256
 * digests, HKDF key derivation, AES-GCM sealing and opening, X25519 key agreement and Ed25519
 * signatures, plus hex conversion for keeping keys in JSON. One SecureRandom serves every random
 * draw, including the nonce that sellar puts in front of each sealed blob. abrir reads that nonce
 * back from the same position, so the two must agree on NONCE and on the associated data.
 */
package es.cynovex.p2pmsg.crypto

import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.bouncycastle.crypto.agreement.X25519Agreement
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.Ed25519PrivateKeyParameters
import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters
import org.bouncycastle.crypto.params.HKDFParameters
import org.bouncycastle.crypto.params.X25519PrivateKeyParameters
import org.bouncycastle.crypto.params.X25519PublicKeyParameters
import org.bouncycastle.crypto.signers.Ed25519Signer

/** Las primitivas que comparte todo el programa: azar, SHA-256, HKDF, AES-GCM, X25519 y Ed25519. */
object CryptoPrimitives {
    private val azar = SecureRandom()
    /**
     * Length of the AES-GCM nonce in bytes. abrir uses the same value to split a sealed blob, and
     * ChatEngine.recibir counts it in its minimum packet size.
     */
    const val NONCE = 12

    fun randomBytes(n: Int): ByteArray = ByteArray(n).also { azar.nextBytes(it) }

    /**
     * Feeds every part into one digest in order, with no separators. So sha256(a, b) equals the
     * digest of a followed by b.
     */
    fun sha256(vararg partes: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").run { partes.forEach { update(it) }; digest() }

    /**
     * Always yields 32 bytes. With sal null the HKDF runs unsalted, so only info keeps apart keys
     * derived from the same input.
     */
    fun hkdf(ikm: ByteArray, info: String, sal: ByteArray? = null): ByteArray {
        val g = HKDFBytesGenerator(SHA256Digest())
        g.init(HKDFParameters(ikm, sal, info.toByteArray()))
        return ByteArray(32).also { g.generateBytes(it, 0, it.size) }
    }

    /** nonce ‖ cifrado ‖ etiqueta. */
    fun sellar(clave: ByteArray, claro: ByteArray, aad: ByteArray = ByteArray(0)): ByteArray {
        // Each call draws a fresh nonce. The result is nonce(12) ‖ ciphertext ‖ 16-byte tag, so it
        // is 28 bytes longer than the plaintext.
        val nonce = randomBytes(NONCE)
        return nonce + aes(Cipher.ENCRYPT_MODE, clave, nonce, aad).doFinal(claro)
    }

    /** Lanza [javax.crypto.AEADBadTagException] si la clave no es la suya o los datos se tocaron. */
    fun abrir(clave: ByteArray, sellado: ByteArray, aad: ByteArray = ByteArray(0)): ByteArray =
        aes(Cipher.DECRYPT_MODE, clave, sellado.copyOf(NONCE), aad).doFinal(sellado, NONCE, sellado.size - NONCE)

    private fun aes(modo: Int, clave: ByteArray, nonce: ByteArray, aad: ByteArray) =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            // Uses a 128-bit tag. The associated data set next must be the same bytes on sealing
            // and opening, or doFinal throws on the tag check.
            init(modo, SecretKeySpec(clave, "AES"), GCMParameterSpec(128, nonce))
            updateAAD(aad)
        }

    fun x25519Publica(privada: ByteArray): ByteArray = X25519PrivateKeyParameters(privada, 0).generatePublicKey().encoded

    fun x25519(privada: ByteArray, publica: ByteArray): ByteArray =
        ByteArray(32).also {
            X25519Agreement().apply { init(X25519PrivateKeyParameters(privada, 0)) }
                .calculateAgreement(X25519PublicKeyParameters(publica, 0), it, 0)
        }

    fun ed25519Publica(semilla: ByteArray): ByteArray = Ed25519PrivateKeyParameters(semilla, 0).generatePublicKey().encoded

    fun firmar(semilla: ByteArray, datos: ByteArray): ByteArray =
        Ed25519Signer().run { init(true, Ed25519PrivateKeyParameters(semilla, 0)); update(datos, 0, datos.size); generateSignature() }

    /**
     * Any exception, such as from a key of the wrong length, becomes false rather than
     * propagating.
     */
    fun verificar(publica: ByteArray, datos: ByteArray, firma: ByteArray): Boolean =
        runCatching {
            Ed25519Signer().run { init(false, Ed25519PublicKeyParameters(publica, 0)); update(datos, 0, datos.size); verifySignature(firma) }
        }.getOrDefault(false)

    fun hex(b: ByteArray): String = b.joinToString("") { "%02x".format(it) }

    /**
     * Reads two hex digits per byte, e.g. "0aff" gives the two bytes 0x0a and 0xff.
     */
    fun deHex(s: String): ByteArray = ByteArray(s.length / 2) { s.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
}
