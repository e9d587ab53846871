/*
 * Holds contacts, invitations, messages and settings both in AlmacenJdbc and in in-memory maps
 * guarded by cerrojo. guardar, cambiar and quitar change both copies together and then republish
 * state. A contact is added in one of two ways: by reading an invitation and posting a signed
 * presentation to the inviter's onion, or by accepting such a presentation through servir. Both
 * sides derive the same session key by running three or four X25519 results through HKDF. Outgoing
 * messages pass through enviar, intentar and entregar, which try the routes in a fixed order.
 * ciclo retries what did not get out, flushes the control queue, expires incoming messages and
 * sends padding. recibir opens packets addressed to this node and hands the rest to alAjeno.
 */
package es.cynovex.privchat.chat

import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import es.cynovex.p2pmsg.crypto.CryptoPrimitives.deHex
import es.cynovex.p2pmsg.crypto.CryptoPrimitives.hex
import es.cynovex.p2pmsg.crypto.Identity
import es.cynovex.p2pmsg.crypto.PublicBundle
import es.cynovex.p2pmsg.protocol.Invitation
import es.cynovex.p2pmsg.protocol.Invitation.InvalidInvitation
import es.cynovex.p2pmsg.protocol.Invitation.Motivo
import es.cynovex.p2pmsg.storage.AlmacenJdbc
import es.cynovex.p2pmsg.storage.ContentVault
import es.cynovex.p2pmsg.transport.ArtiNative
import java.io.File
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONObject

/**
 * El motor de chat: contactos, invitaciones, sesiones y mensajes, guardados en la base.
 *
 * Un paquete es `destino(16) ‖ origen(16) ‖ AES-GCM(clave de sesión, JSON)`, con la cabecera como
 * datos asociados; la misma forma va por Tor, por el Buzón, por radio y por los enlaces cercanos.
 * La clave de sesión sale de un acuerdo al estilo X3DH con las claves de la invitación.
 */
class ChatEngine(
    private val storage: AlmacenJdbc,
    val identity: Identity,
    private val datos: File,
    private val contentKey: ByteArray,
    private val onion: String,
    private val ttlPorDefecto: Int,
    private val maxContactos: Int,
    private val relleno: Boolean,
) {
    /**
     * Outcomes of comparing a scanned verification code with the own and stored fingerprints.
     */
    sealed class VerificationResult {
        object Coincide : VerificationResult()
        object NoCoincide : VerificationResult()
        object EsOtroContacto : VerificationResult()
        object EsMiPropioCodigo : VerificationResult()
        object CodigoInvalido : VerificationResult()
    }

    val peerId: String = identity.peerId

    /** La onion del nodo una vez publicada; "" hasta entonces. */
    @Volatile
    var address = ""

    /** Llega un mensaje nuevo (contacto, id). */
    var alMensaje: ((String, String) -> Unit)? = null

    /** Un paquete para otro nodo (destino, paquete): true si alguien lo guarda (el Buzón). */
    var alAjeno: ((String, ByteArray) -> Boolean)? = null

    /** El dueño pide a este Buzón que reenvíe (paquete, destino, onion del destino). */
    var alReenviar: ((ByteArray, String, String) -> Unit)? = null

    /** Las rutas sin Tor: la radio y los enlaces cercanos (destino, paquete). */
    var radio: ((ByteArray) -> Boolean)? = null
    /**
     * Returns true when the packet went out over a nearby link to the given peer.
     */
    var cerca: ((String, ByteArray) -> Boolean)? = null

    /**
     * The single lock for the three maps, ajustes, and the store writes that go with them.
     */
    private val cerrojo = Any()
    /**
     * Loaded once, in insertion order. After that every change goes through guardar, cambiar or
     * quitar, so map and store stay equal.
     */
    private val contactos = cargar(CONTACTOS)
    private val invitaciones = cargar(INVITACIONES)
    private val mensajes = cargar(AlmacenJdbc.TABLA_MENSAJES)
    /**
     * The "motor" settings record, or a new empty one. cambiar with a null map edits this object
     * in place and saves it.
     */
    private val ajustes = storage.leer(AJUSTES, "motor") ?: JSONObject()
    private val _state = MutableStateFlow(EstadoChat(emptyList(), emptyList(), emptyMap()))
    val state: StateFlow<EstadoChat> = _state
    private val _relleno = MutableStateFlow(Relleno(0, 0))
    val dummyTraffic: StateFlow<Relleno> = _relleno
    /**
     * Time in ms before which ciclo sends no padding. Its initial 0 lets the first ciclo with
     * padding on send at once.
     */
    private var proximoRelleno = 0L
    /**
     * Ids with a delivery attempt in progress. The sending thread and ciclo share this set.
     */
    private val enCurso = ConcurrentHashMap.newKeySet<String>()

    init {
        publicarEstado()
    }

    private fun cargar(tabla: String) = LinkedHashMap(storage.todos(tabla).toMap())

    // ---- invitaciones -------------------------------------------------------

    fun createInvitation(label: String, buzon: Boolean = false): String {
        val id = hex(CryptoPrimitives.randomBytes(8))
        // Each invitation carries its own one-time X25519 private key in un_uso. usos starts at 0
        // and revocada at false.
        guardar(
            INVITACIONES, invitaciones, id,
            JSONObject().put("etiqueta", label).put("creada", ahora() / 1000).put("usos", 0).put("revocada", false)
                .put("un_uso", hex(CryptoPrimitives.randomBytes(32))).put("buzon", buzon),
        )
        return invitationText(id)
    }

    fun invitationText(inviteId: String): String {
        // Called before taking the lock, since prekeyActual takes cerrojo itself and may create
        // and store a new prekey.
        val (spkId, spk) = prekeyActual()
        val i = synchronized(cerrojo) { invitaciones[inviteId] } ?: throw IllegalArgumentException("invitacion desconocida")
        // A public invitation leaves out the one-time key, so whoever accepts it computes three DH
        // results instead of four.
        val unUso = if (i.optBoolean("publica")) null else CryptoPrimitives.x25519Publica(deHex(i.getString("un_uso")))
        // The signed text embeds the current signed prekey and its expiry. The same invite id
        // therefore yields a different text after a prekey rotation.
        return Invitation.firmar(
            identity.semillaFirma, identity.publicBundle().acuerdo, spkId, CryptoPrimitives.x25519Publica(deHex(spk.getString("priv"))),
            unUso, onion, inviteId, caducaDia(spk), i.optBoolean("buzon"),
        ).encode()
    }

    fun invitationQrPayload(inviteId: String) = Invitation.qrPayload(onion, inviteId)

    /** El día (unix) en que deja de valer un texto de invitación de hoy: la prekey firmada vive 28 días. */
    fun caducidadInvitacion(): Long = caducaDia(prekeyActual().second)

    /**
     * creada is in seconds. For example, creada 1,728,000 is day 20, so the text carries caducaDia
     * 48.
     */
    private fun caducaDia(spk: JSONObject) = spk.getLong("creada") / 86_400 + 28

    fun marcarPublica(inviteId: String) = cambiar(INVITACIONES, invitaciones, inviteId) { it.put("publica", true) }

    fun esPublica(inviteId: String) = synchronized(cerrojo) { invitaciones[inviteId]?.optBoolean("publica") == true }

    fun revokeInvitation(inviteId: String) = cambiar(INVITACIONES, invitaciones, inviteId) { it.put("revocada", true) }

    fun deleteInvitation(inviteId: String) = quitar(INVITACIONES, invitaciones, inviteId)

    /** La prekey firmada en vigor: rota cada semana y se conservan las cuatro últimas. */
    private fun prekeyActual(): Pair<String, JSONObject> =
        synchronized(cerrojo) {
            // Sorted by creation time, oldest first, so the last entry is the newest.
            val todas = storage.todos(PREKEYS).sortedBy { it.second.getLong("creada") }
            // Reuses the newest prekey while it is under 7 days (604,800 s) old. Otherwise a new
            // one is made below.
            todas.lastOrNull()?.takeIf { ahora() / 1000 - it.second.getLong("creada") < 7 * 86_400 }?.let { return it }
            val nueva = hex(CryptoPrimitives.randomBytes(8)) to
                JSONObject().put("priv", hex(CryptoPrimitives.randomBytes(32))).put("creada", ahora() / 1000)
            // Stores the new prekey, then deletes all but the four newest. A presentation naming
            // an older prekey id is answered CADUCADA.
            storage.poner(PREKEYS, nueva.first, nueva.second)
            (todas + nueva).dropLast(4).forEach { storage.borrar(PREKEYS, it.first) }
            nueva
        }

    // ---- contactos ----------------------------------------------------------

    /** Añade al que invita: comprueba el texto (o pide el entero si es el QR) y se presenta en su onion. */
    fun addContactFromInvitation(texto: String, nombre: String): String {
        // A QR payload carries only the onion and id, so the full text is fetched from
        // /invitacion/<id> on that onion. Any failure in that request becomes INALCANZABLE. Any
        // other text is used as given, trimmed.
        val completo = Invitation.deQr(texto)?.let { (o, id) ->
            runCatching { String(ArtiNative.pedir(o, "/invitacion/$id", ByteArray(0))) }.getOrElse { throw InvalidInvitation(Motivo.INALCANZABLE) }
        } ?: texto.trim()
        // decode throws MALFORMADA, FIRMA_INVALIDA or CADUCADA before any request to the inviter.
        val inv = Invitation.decode(completo)
        if (inv.peerId == peerId) throw InvalidInvitation(Motivo.PROPIA)
        // A fresh ephemeral X25519 key for this presentation only. Its public half goes in the
        // presentation.
        val efimera = CryptoPrimitives.randomBytes(32)
        // The order must mirror presentacion: identity × prekey, then ephemeral × identity key,
        // ephemeral × prekey, and ephemeral × one-time key when present.
        val dh = listOf(identity.acordar(inv.prekey)) +
            listOfNotNull(inv.acuerdo, inv.prekey, inv.unUso).map { CryptoPrimitives.x25519(efimera, it) }
        val mio = identity.publicBundle()
        val presentacion = JSONObject().put("invite_id", inv.inviteId).put("prekey_id", inv.prekeyId).put("firma", hex(mio.firma))
            .put("acuerdo", hex(mio.acuerdo)).put("efimera", hex(CryptoPrimitives.x25519Publica(efimera)))
            .put("onion", onion).put("buzon", miBuzonOnion()).toString()
        // The signature covers the exact presentation string, and the inviter verifies those same
        // bytes before reading any field.
        val cuerpo = JSONObject().put("datos", presentacion).put("sello", hex(identity.firmar(presentacion.toByteArray())))
        // A network failure and a reply that is not JSON both count as INALCANZABLE.
        val r = runCatching { JSONObject(String(ArtiNative.pedir(inv.onion, "/presentacion", cuerpo.toString().toByteArray()))) }
            .getOrElse { throw InvalidInvitation(Motivo.INALCANZABLE) }
        // The inviter reports refusals as a Motivo name. A name this side does not know maps to
        // DESCONOCIDA.
        r.optString("error").takeIf { it.isNotEmpty() }?.let {
            throw InvalidInvitation(runCatching { Motivo.valueOf(it) }.getOrDefault(Motivo.DESCONOCIDA))
        }
        // The contact is stored only after the inviter accepted. via stays null here, while on the
        // inviter's side it holds the invite id. A blank name becomes "Sin nombre".
        nuevoContacto(inv.peerId, nombre.ifBlank { "Sin nombre" }, null, inv.onion, inv.firma, inv.acuerdo, sesion(dh), r.optString("buzon"))
        // Entering a Buzón invitation makes the inviter this node's Buzón. Its peer id is saved as
        // mi_buzon, and every other contact is sent its onion through a queued "buzon" control
        // packet.
        if (inv.buzon) {
            cambiar(AJUSTES, null, "motor") { it.put("mi_buzon", inv.peerId) }
            val otros = synchronized(cerrojo) { contactos.keys.filter { it != inv.peerId } }
            otros.forEach { encolarControl(it, JSONObject().put("k", "buzon").put("onion", inv.onion)) }
        }
        return inv.peerId
    }

    /** El lado del que invita: acepta la presentación si la invitación lo permite. */
    private fun presentacion(cuerpo: ByteArray): JSONObject {
        val j = JSONObject(String(cuerpo))
        val datos = j.getString("datos")
        val d = JSONObject(datos)
        val firma = deHex(d.getString("firma"))
        val acuerdo = deHex(d.getString("acuerdo"))
        fun no(m: Motivo) = JSONObject().put("error", m.name)
        // The signature is checked over the raw datos string before the invitation is looked up.
        if (!CryptoPrimitives.verificar(firma, datos.toByteArray(), deHex(j.getString("sello")))) return no(Motivo.FIRMA_INVALIDA)
        // The new contact's peer id comes from the keys carried in the presentation.
        val peer = PublicBundle(firma, acuerdo).peerId
        val inviteId = d.getString("invite_id")
        // Everything from the checks to storing the contact runs under cerrojo. Two presentations
        // therefore cannot both pass the usos check of a single-use invitation.
        synchronized(cerrojo) {
            val inv = invitaciones[inviteId] ?: return no(Motivo.DESCONOCIDA)
            val publica = inv.optBoolean("publica")
            if (inv.optBoolean("revocada")) return no(Motivo.REVOCADA)
            // Refuses as YA_USADA a non-public invitation that was already used, and also a Buzón
            // invitation when this node already has an owner.
            if (!publica && inv.optInt("usos") > 0 || inv.optBoolean("buzon") && dueno() != null) return no(Motivo.YA_USADA)
            // A public invitation can be reused until the contact count reaches maxContactos.
            if (publica && contactos.size >= maxContactos) return no(Motivo.SIN_PLAZAS)
            // A prekey id that is no longer stored is answered CADUCADA.
            val spk = storage.leer(PREKEYS, d.getString("prekey_id"))?.let { deHex(it.getString("priv")) } ?: return no(Motivo.CADUCADA)
            val efimera = deHex(d.getString("efimera"))
            // Uses the same order as addContactFromInvitation, so both sides concatenate the same
            // three or four 32-byte values.
            val dh = listOfNotNull(
                CryptoPrimitives.x25519(spk, acuerdo), identity.acordar(efimera), CryptoPrimitives.x25519(spk, efimera),
                if (publica) null else CryptoPrimitives.x25519(deHex(inv.getString("un_uso")), efimera),
            )
            // Records the use and who made it. dueno reads usada_por from the Buzón invitation.
            cambiar(INVITACIONES, invitaciones, inviteId) { it.put("usos", it.optInt("usos") + 1).put("usada_por", peer) }
            // The invitation's label becomes the contact's name, and via records the invite id.
            nuevoContacto(peer, inv.getString("etiqueta"), inviteId, d.getString("onion"), firma, acuerdo, sesion(dh), d.optString("buzon"))
        }
        return JSONObject().put("ok", true).put("buzon", miBuzonOnion())
    }

    /**
     * Concatenates the DH results in order and runs HKDF without salt. For example, four results
     * give 128 bytes of input and a 32-byte session key.
     */
    private fun sesion(dh: List<ByteArray>) = CryptoPrimitives.hkdf(dh.reduce(ByteArray::plus), "privchat-x3dh")

    private fun nuevoContacto(
        peer: String, nombre: String, via: String?, onion: String, firma: ByteArray, acuerdo: ByteArray, sesion: ByteArray, buzon: String?,
    ) = guardar(
        CONTACTOS, contactos, peer,
        JSONObject().put("nombre", nombre).put("verificado", false).put("via", via).put("onion", onion).put("firma", hex(firma))
            .put("acuerdo", hex(acuerdo)).put("sesion", hex(sesion)).put("buzon", buzon).put("ttl", ttlPorDefecto),
    )

    fun renameContact(peer: String, nombre: String) = cambiar(CONTACTOS, contactos, peer) { it.put("nombre", nombre) }

    /**
     * The peer's messages and attachment files are removed first, then the contact record.
     */
    fun deleteContact(peer: String) {
        clearConversation(peer)
        quitar(CONTACTOS, contactos, peer)
    }

    /**
     * Seconds after which ciclo deletes incoming messages from this peer.
     */
    fun setEphemeralTtl(peer: String, segundos: Int) = cambiar(CONTACTOS, contactos, peer) { it.put("ttl", segundos) }

    // ---- verificación -------------------------------------------------------

    fun myVerificationCode(): String = identity.publicBundle().fingerprint()

    fun verifyWithScannedCode(peer: String, codigo: String): VerificationResult {
        // Accepts the code with or without spaces and in either case.
        val limpio = codigo.filterNot(Char::isWhitespace).lowercase()
        // Anything that is not exactly 64 hex digits after cleaning is rejected before any
        // comparison.
        if (!Regex("[0-9a-f]{64}").matches(limpio)) return VerificationResult.CodigoInvalido
        fun huella(c: JSONObject) = huellaDe(c).replace(" ", "")
        return synchronized(cerrojo) {
            when {
                // The own code is checked first, then the named contact, then all other contacts.
                // Only a match on the named peer marks it verified.
                limpio == myVerificationCode().replace(" ", "") -> VerificationResult.EsMiPropioCodigo
                contactos[peer]?.let(::huella) == limpio -> {
                    cambiar(CONTACTOS, contactos, peer) { it.put("verificado", true) }
                    VerificationResult.Coincide
                }
                contactos.values.any { huella(it) == limpio } -> VerificationResult.EsOtroContacto
                else -> VerificationResult.NoCoincide
            }
        }
    }

    /**
     * Recomputes the fingerprint from the stored public keys on every call.
     */
    private fun huellaDe(c: JSONObject) = PublicBundle(deHex(c.getString("firma")), deHex(c.getString("acuerdo"))).fingerprint()

    // ---- mensajes -----------------------------------------------------------

    fun sendText(peer: String, texto: String, respuestaA: String?) = enviar(peer, texto, respuestaA, null, null)

    fun sendAttachment(peer: String, nombre: String, bytes: ByteArray) = enviar(peer, "", null, nombre, bytes)

    private fun enviar(peer: String, texto: String, respuestaA: String?, nombre: String?, bytes: ByteArray?) {
        // A 16-byte id shared by the stored record, the packet and the attachment file.
        val id = hex(CryptoPrimitives.randomBytes(16))
        synchronized(cerrojo) {
            // Checked under the lock, so no message is stored for an unknown contact. The
            // attachment file is written before the record.
            if (contactos[peer] == null) throw IllegalStateException("sin sesion con $peer")
            bytes?.let { escribirAdjunto(id, it) }
            guardar(
                AlmacenJdbc.TABLA_MENSAJES, mensajes, id,
                JSONObject().put("peer", peer).put("saliente", true).put("texto", texto).put("ts", ahora()).put("resp", respuestaA)
                    .put("adjunto", nombre?.let { JSONObject().put("nombre", it).put("tam", bytes!!.size) })
                    .put("estado", MessageState.PENDING.name),
            )
        }
        // The first attempt runs on the caller's thread, outside cerrojo. If no route works, the
        // message stays PENDING for ciclo.
        intentar(id)
    }

    /**
     * Un intento de entrega de un saliente en cola; si sale por alguna ruta, queda con su estado. Un
     * mensaje no se intenta dos veces a la vez (el envío y el ciclo), para no dejarlo dos veces en un Buzón.
     */
    private fun intentar(id: String) {
        // add returns false when another thread is already trying this id, and then this call does
        // nothing.
        if (!enCurso.add(id)) return
        try {
            intentarYa(id)
        } finally {
            enCurso.remove(id)
        }
    }

    private fun intentarYa(id: String) {
        // Takes a copy of the record, so the attempt reads a stable value outside the lock.
        val m = synchronized(cerrojo) { mensajes[id]?.let { JSONObject(it.toString()) } } ?: return
        val interior = JSONObject().put("id", id).put("ts", m.getLong("ts"))
        val adjunto = m.optJSONObject("adjunto")
        if (adjunto == null) {
            interior.put("k", "texto").put("texto", m.getString("texto")).put("resp", m.opt("resp"))
        } else {
            // Attachments travel inline as base64 of the decrypted file.
            interior.put("k", "adjunto").put("nombre", adjunto.getString("nombre"))
                .put("datos", Base64.getEncoder().encodeToString(readAttachment(id)))
        }
        // A message no longer PENDING has already gone by radio or a nearby link, so it is retried
        // only over the Tor routes. null means no route worked, and the stored state is left
        // alone.
        val estado = entregar(m.getString("peer"), interior, soloTor = m.getString("estado") != MessageState.PENDING.name) ?: return
        cambiar(AlmacenJdbc.TABLA_MENSAJES, mensajes, id) {
            // Overwrites only a retryable state. An ack that set ACKED in the meantime is
            // therefore not turned back into EN_BUZON or POR_RADIO.
            if (it.getString("estado") in REINTENTABLES) it.put("estado", estado.name)
        }
    }

    /**
     * Por orden: a la onion del contacto, a su Buzón, a mi Buzón para que lo reenvíe y, salvo [soloTor],
     * por radio (si no es un adjunto) y por un enlace cercano. null si no salió por ninguna.
     */
    private fun entregar(peer: String, interior: JSONObject, soloTor: Boolean = false): MessageState? {
        val c = synchronized(cerrojo) { contactos[peer] } ?: return null
        // Sealed once, and the same bytes are offered on every route.
        val p = sellar(peer, interior)
        val suOnion = c.optString("onion")
        // Direct delivery to the contact's own onion counts as acknowledged at once.
        if (pedir(suOnion, "/paquete", p)) return MessageState.ACKED
        // When the contact has no Buzón, the empty string makes pedir return false without any
        // request.
        if (pedir(c.optString("buzon"), "/paquete", p)) return MessageState.EN_BUZON
        // Uses this node's own Buzón, unless the recipient is that Buzón itself.
        val buzon = ajustes.optString("mi_buzon").takeIf { it.isNotEmpty() && it != peer }
        if (buzon != null) {
            // The already sealed packet is wrapped in a reenviar message sealed for the Buzón
            // contact. The inner packet stays sealed under the recipient's session key.
            val reenvio = JSONObject().put("k", "reenviar").put("paquete", Base64.getEncoder().encodeToString(p))
                .put("destino", peer).put("onion", suOnion)
            val b = synchronized(cerrojo) { contactos[buzon] }
            if (b != null && pedir(b.optString("onion"), "/paquete", sellar(buzon, reenvio))) return MessageState.EN_BUZON
        }
        if (soloTor) return null
        // Attachments never go by radio. Text and control packets may.
        if (interior.getString("k") != "adjunto" && radio?.invoke(p) == true) return MessageState.POR_RADIO
        if (cerca?.invoke(peer, p) == true) return MessageState.EN_PAQUETE
        return null
    }

    /** Una petición por Tor; false si [onion] está vacía o no se llega. */
    fun pedir(onion: String, ruta: String, cuerpo: ByteArray) =
        onion.isNotEmpty() && runCatching { ArtiNative.pedir(onion, ruta, cuerpo) }.isSuccess

    private fun sellar(peer: String, interior: JSONObject): ByteArray {
        val sesion = synchronized(cerrojo) { contactos[peer] }?.getString("sesion") ?: throw IllegalStateException("sin sesion con $peer")
        // The 32-byte header is recipient id then sender id, 16 bytes each. It serves as
        // associated data, so changing either id makes the tag fail.
        val cabecera = deHex(peer) + deHex(peerId)
        return cabecera + CryptoPrimitives.sellar(deHex(sesion), interior.toString().toByteArray(), cabecera)
    }

    /**
     * Un paquete que llega por cualquier ruta. [relevado]: no vino del remitente sino de un Buzón, la
     * radio o un enlace cercano, y el remitente no sabe aún que llegó: se le manda el acuse.
     */
    fun recibir(p: ByteArray, relevado: Boolean): Boolean {
        // Anything shorter than header, nonce and tag (32 + 12 + 16 = 60 bytes) cannot be a valid
        // packet.
        if (p.size < 32 + CryptoPrimitives.NONCE + 16) return false
        val destino = hex(p.copyOf(16))
        // Packets for other nodes go to alAjeno, which may store them. Without alAjeno they are
        // refused.
        if (destino != peerId) return alAjeno?.invoke(destino, p) ?: false
        val origen = hex(p.copyOfRange(16, 32))
        // A sender that is not a contact is refused, since there is no session key to open with.
        val c = synchronized(cerrojo) { contactos[origen] } ?: return false
        // Any failure to open or parse refuses the packet instead of throwing.
        val i = runCatching {
            JSONObject(String(CryptoPrimitives.abrir(deHex(c.getString("sesion")), p.copyOfRange(32, p.size), p.copyOf(32))))
        }.getOrNull() ?: return false
        // A reenviar request is carried out only when it comes from the owner. From anyone else,
        // or without alReenviar, the packet is refused.
        when (i.getString("k")) {
            "texto", "adjunto" -> {
                guardarEntrante(origen, i)
                // For a relayed message the sender learns of delivery only through this ack. It is
                // queued in SALIDA and sent by ciclo.
                if (relevado) encolarControl(origen, JSONObject().put("k", "ack").put("id", i.getString("id")))
            }
            "ack" -> cambiar(AlmacenJdbc.TABLA_MENSAJES, mensajes, i.getString("id")) {
                // Marks only an outgoing message to this same peer, so one contact cannot
                // acknowledge a message sent to another.
                if (it.optBoolean("saliente") && it.getString("peer") == origen) it.put("estado", MessageState.ACKED.name)
            }
            "relleno" -> _relleno.value = _relleno.value.let { it.copy(received = it.received + 1) }
            "buzon" -> cambiar(CONTACTOS, contactos, origen) { it.put("buzon", i.getString("onion")) }
            "reenviar" -> alReenviar?.takeIf { origen == dueno() }
                ?.invoke(Base64.getDecoder().decode(i.getString("paquete")), i.getString("destino"), i.getString("onion")) ?: return false
        }
        // Unknown kinds are accepted and ignored.
        return true
    }

    /** El dueño de este nodo cuando hace de Buzón: quien entró por la invitación de Buzón. */
    fun dueno(): String? =
        synchronized(cerrojo) { invitaciones.values.firstOrNull { it.optBoolean("buzon") && it.has("usada_por") }?.getString("usada_por") }

    fun onionDe(peer: String): String? = synchronized(cerrojo) { contactos[peer]?.optString("onion") }

    /**
     * Resolves the saved Buzón peer id to its onion through the contacts. Returns null when none
     * is set.
     */
    private fun miBuzonOnion(): String? = ajustes.optString("mi_buzon").takeIf { it.isNotEmpty() }?.let(::onionDe)

    private fun guardarEntrante(origen: String, i: JSONObject) {
        val id = i.getString("id")
        synchronized(cerrojo) {
            // VISTOS keeps every incoming id, so a message that arrives both directly and relayed
            // is stored once. The mark stays even after the message is deleted.
            if (storage.leer(VISTOS, id) != null) return
            storage.poner(VISTOS, id, JSONObject())
            // Attachment data is kept only for kind adjunto and is written as an encrypted file.
            val datos = i.optString("datos").takeIf { i.getString("k") == "adjunto" }?.let { Base64.getDecoder().decode(it) }
            datos?.let { escribirAdjunto(id, it) }
            guardar(
                AlmacenJdbc.TABLA_MENSAJES, mensajes, id,
                JSONObject().put("peer", origen).put("saliente", false).put("texto", i.optString("texto")).put("ts", ahora())
                    .put("resp", i.opt("resp")).put("adjunto", datos?.let { JSONObject().put("nombre", i.getString("nombre")).put("tam", it.size) })
                    .put("estado", MessageState.ACKED.name),
            )
        }
        // Runs outside cerrojo, and only for new messages, since duplicates returned earlier.
        alMensaje?.invoke(origen, id)
    }

    /** Un paquete de control (acuse, aviso de Buzón) que se reintenta hasta que sale. */
    private fun encolarControl(peer: String, interior: JSONObject) =
        storage.poner(SALIDA, hex(CryptoPrimitives.randomBytes(8)), JSONObject().put("peer", peer).put("interior", interior))

    private fun escribirAdjunto(id: String, bytes: ByteArray) =
        File(datos, "adjuntos").let { it.mkdirs(); File(it, id).writeBytes(ContentVault.wrap(contentKey, bytes)) }

    fun readAttachment(id: String): ByteArray = ContentVault.unwrap(contentKey, File(datos, "adjuntos/$id").readBytes())

    fun deleteMessage(id: String) {
        // Removes the record, then any attachment file with the same id.
        quitar(AlmacenJdbc.TABLA_MENSAJES, mensajes, id)
        File(datos, "adjuntos/$id").delete()
    }

    fun clearConversation(peer: String) =
        synchronized(cerrojo) { mensajes.filterValues { it.getString("peer") == peer }.keys.toList() }.forEach(::deleteMessage)

    /**
     * Una vuelta del trabajo de fondo: reintenta los salientes en cola (solo por Tor los que salieron por
     * radio o por un enlace cercano) y los de control, borra los entrantes caducados y, con relleno,
     * manda paquetes de relleno a intervalos al azar.
     */
    fun ciclo() {
        // Ids are gathered under the lock, and the attempts run outside it because they make
        // network requests.
        synchronized(cerrojo) { mensajes.filterValues { it.getString("estado") in REINTENTABLES }.keys.toList() }
            .forEach(::intentar)
        // A control packet leaves the queue as soon as any route takes it, radio and nearby links
        // included.
        for ((id, s) in storage.todos(SALIDA)) {
            if (entregar(s.getString("peer"), s.getJSONObject("interior")) != null) storage.borrar(SALIDA, id)
        }
        // An incoming message expires after its contact's ttl in seconds, or the default when that
        // is missing. For example, ts 1,000,000 ms with ttl 60 expires once now passes 1,060,000.
        val caducados = synchronized(cerrojo) {
            mensajes.filterValues {
                !it.getBoolean("saliente") &&
                    it.getLong("ts") + 1000L * (contactos[it.getString("peer")]?.optInt("ttl", ttlPorDefecto) ?: ttlPorDefecto) < ahora()
            }.keys.toList()
        }
        caducados.forEach(::deleteMessage)
        if (relleno && ahora() >= proximoRelleno) {
            // The next padding round is due after 10,000 ms plus a random byte times 120. That is
            // between 10 and 40.6 seconds, since 255 × 120 = 30,600.
            proximoRelleno = ahora() + 10_000 + (CryptoPrimitives.randomBytes(1)[0].toInt() and 0xff) * 120
            for ((peer, c) in synchronized(cerrojo) { contactos.toList() }) {
                // Each contact gets a padding packet with 16 random bytes, sealed like a real
                // message. recibir on the other side only counts it.
                val r = sellar(peer, JSONObject().put("k", "relleno").put("r", hex(CryptoPrimitives.randomBytes(16))))
                if (pedir(c.optString("onion"), "/paquete", r)) _relleno.value = _relleno.value.let { it.copy(sent = it.sent + 1) }
            }
        }
    }

    /** El servicio de la onion del nodo: paquetes, presentaciones y el texto de una invitación por su id. */
    fun servir(ruta: String, cuerpo: ByteArray): ByteArray =
        when {
            // /relevo marks the packet as relayed, so the receiver sends back an ack. A refused
            // packet becomes an exception.
            ruta == "/paquete" || ruta == "/relevo" -> if (recibir(cuerpo, ruta == "/relevo")) OK else error("paquete rechazado")
            ruta == "/presentacion" -> presentacion(cuerpo).toString().toByteArray()
            // An unknown or revoked id fails the require, since null == false is false.
            ruta.startsWith("/invitacion/") -> ruta.removePrefix("/invitacion/").let { id ->
                require(synchronized(cerrojo) { invitaciones[id]?.optBoolean("revocada") } == false) { "invitacion no disponible" }
                invitationText(id).toByteArray()
            }
            else -> error("ruta desconocida: $ruta")
        }

    // ---- guardar y publicar el estado ---------------------------------------

    private fun guardar(tabla: String, mapa: MutableMap<String, JSONObject>, id: String, valor: JSONObject) =
        synchronized(cerrojo) {
            // Writes to the store first, then the map, then republishes state.
            storage.poner(tabla, id, valor)
            mapa[id] = valor
            publicarEstado()
        }

    private fun cambiar(tabla: String, mapa: MutableMap<String, JSONObject>?, id: String, cambio: (JSONObject) -> Unit) =
        synchronized(cerrojo) {
            // With a null map the change applies to ajustes. An id missing from the given map
            // makes the call a silent no-op.
            val v = if (mapa == null) ajustes else mapa[id] ?: return
            cambio(v)
            storage.poner(tabla, id, v)
            publicarEstado()
        }

    private fun quitar(tabla: String, mapa: MutableMap<String, JSONObject>, id: String) =
        synchronized(cerrojo) {
            storage.borrar(tabla, id)
            mapa.remove(id)
            publicarEstado()
        }

    /**
     * Reads the maps, and is called with cerrojo held from guardar, cambiar and quitar, or from
     * init.
     */
    private fun publicarEstado() {
        val porContacto = mensajes.map { (id, m) ->
            MessageUi(
                id, m.getString("peer"), m.getBoolean("saliente"), m.optString("texto"), m.getLong("ts"),
                m.optString("resp").ifEmpty { null },
                m.optJSONObject("adjunto")?.let { Adjunto(it.getString("nombre"), it.getInt("tam")) },
                MessageState.of(m.getString("estado")),
            )
        }.groupBy { it.peerId }
        _state.value = EstadoChat(
            contactos.map { (peer, c) ->
                val suyos = porContacto[peer].orEmpty()
                // The first count is outgoing messages not yet ACKED. The second counts every
                // incoming message.
                Contact(
                    peer, c.getString("nombre"), c.optBoolean("verificado"), huellaDe(c), c.optString("via").ifEmpty { null },
                    suyos.count { it.outgoing && it.state != MessageState.ACKED }, suyos.count { !it.outgoing },
                )
            },
            invitaciones.map { (id, i) ->
                InvitationUi(
                    id, i.getString("etiqueta"), i.getLong("creada"), i.optInt("usos"), i.optString("usada_por").ifEmpty { null },
                    i.optBoolean("revocada"),
                )
            },
            porContacto,
        )
    }

    private fun ahora() = System.currentTimeMillis()

    private companion object {
        const val CONTACTOS = "contactos"
        const val INVITACIONES = "invitaciones"
        const val PREKEYS = "prekeys"
        const val AJUSTES = "ajustes"
        const val SALIDA = "salida"
        const val VISTOS = "vistos"
        val OK = "ok".toByteArray()
        // The states that intentar and ciclo retry. ACKED and EN_BUZON are never retried.
        val REINTENTABLES = setOf(MessageState.PENDING, MessageState.POR_RADIO, MessageState.EN_PAQUETE).map { it.name }
    }
}
