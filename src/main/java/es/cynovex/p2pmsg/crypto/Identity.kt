package es.cynovex.p2pmsg.crypto

import es.cynovex.p2pmsg.storage.IdentidadDeVersionAnterior
import org.json.JSONObject

/** Claves públicas de una identidad: Ed25519 para firmar y X25519 para acordar. */
class PublicBundle(val firma: ByteArray, val acuerdo: ByteArray) {
    val hash: ByteArray get() = CryptoPrimitives.sha256("privchat-id".toByteArray(), firma, acuerdo)
    val peerId: String get() = CryptoPrimitives.hex(hash.copyOf(16))

    /** 64 cifras hex en grupos de cuatro; las 32 primeras son el peer id. */
    fun fingerprint(): String = CryptoPrimitives.hex(hash).chunked(4).joinToString(" ")
}

/** La identidad del nodo. Su forma guardada lleva versión: la 1 es de PrivChat 1.x y ya no vale. */
class Identity(val semillaFirma: ByteArray, val privadaAcuerdo: ByteArray) {
    private val bundle = PublicBundle(CryptoPrimitives.ed25519Publica(semillaFirma), CryptoPrimitives.x25519Publica(privadaAcuerdo))
    val peerId: String get() = bundle.peerId

    fun publicBundle() = bundle

    fun firmar(datos: ByteArray) = CryptoPrimitives.firmar(semillaFirma, datos)

    fun acordar(publica: ByteArray) = CryptoPrimitives.x25519(privadaAcuerdo, publica)

    fun codificar(): ByteArray =
        JSONObject().put("version", VERSION).put("firma", CryptoPrimitives.hex(semillaFirma))
            .put("acuerdo", CryptoPrimitives.hex(privadaAcuerdo)).toString().toByteArray()

    companion object {
        const val VERSION = 2

        fun generar() = Identity(CryptoPrimitives.randomBytes(32), CryptoPrimitives.randomBytes(32))

        fun decodificar(bytes: ByteArray): Identity {
            val j = JSONObject(String(bytes))
            if (j.optInt("version", 1) < VERSION) throw IdentidadDeVersionAnterior()
            return Identity(CryptoPrimitives.deHex(j.getString("firma")), CryptoPrimitives.deHex(j.getString("acuerdo")))
        }
    }
}
