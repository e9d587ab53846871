package es.cynovex.p2pmsg.protocol

import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import es.cynovex.p2pmsg.crypto.PublicBundle
import java.util.Base64
import org.json.JSONObject

/**
 * El texto de una invitación: claves públicas del que invita, su prekey firmada, una prekey de un
 * uso (salvo si es pública), su onion, la id de la invitación, el día en que deja de valer y si es la
 * de un Buzón; todo firmado con su clave Ed25519.
 */
class Invitation(
    val firma: ByteArray,
    val acuerdo: ByteArray,
    val prekeyId: String,
    val prekey: ByteArray,
    val unUso: ByteArray?,
    val onion: String,
    val inviteId: String,
    val caducaDia: Long,
    val buzon: Boolean,
    val sello: ByteArray,
) {
    enum class Motivo { MALFORMADA, FIRMA_INVALIDA, CADUCADA, PROPIA, INALCANZABLE, DESCONOCIDA, REVOCADA, YA_USADA, SIN_PLAZAS }

    class InvalidInvitation(val motivo: Motivo) : Exception(motivo.name.lowercase())

    val peerId: String get() = PublicBundle(firma, acuerdo).peerId

    fun encode(): String =
        PREFIJO + b64.encodeToString(
            JSONObject().put("firma", hex(firma)).put("acuerdo", hex(acuerdo)).put("prekey_id", prekeyId)
                .put("prekey", hex(prekey)).put("un_uso", unUso?.let(::hex)).put("onion", onion).put("invite_id", inviteId)
                .put("caduca_dia", caducaDia).put("buzon", buzon).put("sello", hex(sello)).toString().toByteArray(),
        )

    companion object {
        const val PREFIJO = "privchat-inv:"
        const val PREFIJO_QR = "privchat-qr:"
        private val b64 = Base64.getUrlEncoder().withoutPadding()
        private fun hex(b: ByteArray) = CryptoPrimitives.hex(b)

        private fun firmados(f: ByteArray, a: ByteArray, pId: String, p: ByteArray, u: ByteArray?, onion: String, id: String, dia: Long, buzon: Boolean) =
            listOf(hex(f), hex(a), pId, hex(p), u?.let(::hex) ?: "", onion, id, dia, buzon).joinToString("\n").toByteArray()

        /** Una invitación firmada por el dueño de [semillaFirma]. */
        fun firmar(
            semillaFirma: ByteArray, acuerdo: ByteArray, prekeyId: String, prekey: ByteArray, unUso: ByteArray?,
            onion: String, inviteId: String, caducaDia: Long, buzon: Boolean,
        ): Invitation {
            val f = CryptoPrimitives.ed25519Publica(semillaFirma)
            val sello = CryptoPrimitives.firmar(semillaFirma, firmados(f, acuerdo, prekeyId, prekey, unUso, onion, inviteId, caducaDia, buzon))
            return Invitation(f, acuerdo, prekeyId, prekey, unUso, onion, inviteId, caducaDia, buzon, sello)
        }

        /** Lee y comprueba un texto; la firma y la caducidad, cada una con su motivo. */
        fun decode(texto: String): Invitation {
            val i = try {
                require(texto.startsWith(PREFIJO))
                val j = JSONObject(String(Base64.getUrlDecoder().decode(texto.removePrefix(PREFIJO).trim())))
                Invitation(
                    CryptoPrimitives.deHex(j.getString("firma")), CryptoPrimitives.deHex(j.getString("acuerdo")), j.getString("prekey_id"),
                    CryptoPrimitives.deHex(j.getString("prekey")), j.optString("un_uso", "").ifEmpty { null }?.let(CryptoPrimitives::deHex),
                    j.getString("onion"), j.getString("invite_id"), j.getLong("caduca_dia"), j.optBoolean("buzon"),
                    CryptoPrimitives.deHex(j.getString("sello")),
                ).also { require(it.firma.size == 32 && it.acuerdo.size == 32 && it.prekey.size == 32) }
            } catch (e: Exception) {
                throw InvalidInvitation(Motivo.MALFORMADA)
            }
            val datos = firmados(i.firma, i.acuerdo, i.prekeyId, i.prekey, i.unUso, i.onion, i.inviteId, i.caducaDia, i.buzon)
            if (!CryptoPrimitives.verificar(i.firma, datos, i.sello)) throw InvalidInvitation(Motivo.FIRMA_INVALIDA)
            if (i.caducaDia < System.currentTimeMillis() / 86_400_000) throw InvalidInvitation(Motivo.CADUCADA)
            return i
        }

        /** El QR compacto: onion e id, sin caducidad; el texto entero se pide a la onion. */
        fun qrPayload(onion: String, inviteId: String) = "$PREFIJO_QR$onion/$inviteId"

        fun deQr(texto: String): Pair<String, String>? =
            texto.takeIf { it.startsWith(PREFIJO_QR) }?.removePrefix(PREFIJO_QR)?.trim()?.split('/')
                ?.takeIf { it.size == 2 && it.all(String::isNotEmpty) }?.let { it[0] to it[1] }
    }
}
