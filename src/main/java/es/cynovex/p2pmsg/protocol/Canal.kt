/*
 * Builds the shareable text of a channel invitation. The onion, channel id and name go into a JSON
 * object, which is base64url-encoded without padding behind the privchat-canal: prefix.
 */
package es.cynovex.p2pmsg.protocol

import java.util.Base64
import org.json.JSONObject

data class InvitacionCanal(val onion: String, val canalId: String, val nombre: String)

object Canal {
    const val PREFIJO = "privchat-canal:"

    /** `privchat-canal:` + base64url sin relleno de JSON {onion, canal_id, nombre}. */
    fun encodeInvitacion(invitacion: InvitacionCanal): String {
        val json = JSONObject().put("onion", invitacion.onion).put("canal_id", invitacion.canalId).put("nombre", invitacion.nombre)
        return PREFIJO + Base64.getUrlEncoder().withoutPadding().encodeToString(json.toString().toByteArray())
    }
}
