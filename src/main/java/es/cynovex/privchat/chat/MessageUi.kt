/*
 * Immutable models the chat screens read: messages with their delivery state and optional reply
 * and attachment, contacts, invitations, and an EstadoChat snapshot that groups messages by peer
 * id and answers lookups by peer.
 */
package es.cynovex.privchat.chat

/** Estado de un mensaje saliente, guardado por su nombre. */
enum class MessageState {
    PENDING, SENT_UNCONFIRMED, ACKED, FAILED, PROGRAMADO, PERDIDO, EN_PAQUETE, EN_BUZON, POR_RADIO;

    companion object {
        /**
         * Parses a stored name with valueOf, so an unknown or differently cased name throws
         * IllegalArgumentException.
         */
        fun of(stored: String) = valueOf(stored)
    }
}

data class Adjunto(val name: String, val size: Int)

data class MessageUi(
    val id: String,
    val peerId: String,
    val outgoing: Boolean,
    val text: String,
    val time: Long,
    val replyTo: String?,
    val attachment: Adjunto?,
    val state: MessageState,
)

data class Contact(
    val peerId: String,
    val name: String,
    val verified: Boolean,
    val fingerprint: String,
    val viaInvitation: String?,
    val pending: Int,
    val unread: Int,
)

data class InvitationUi(
    val inviteId: String,
    val label: String,
    val createdAt: Long,
    val useCount: Int,
    val usedByPeerId: String?,
    val revoked: Boolean,
)

data class EstadoChat(
    val contacts: List<Contact>,
    val invitations: List<InvitationUi>,
    private val mensajes: Map<String, List<MessageUi>>,
) {
    /**
     * A peer with no stored messages gets an empty list rather than null.
     */
    fun messages(peer: String): List<MessageUi> = mensajes[peer].orEmpty()

    fun contact(peer: String): Contact? = contacts.firstOrNull { it.peerId == peer }
}

data class Relleno(val sent: Long, val received: Long)
