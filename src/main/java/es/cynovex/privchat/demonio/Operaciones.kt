/*
 * Turns each local API order, named by a string, into a call on the chat engine, the channel
 * service or the mailbox held by ServiciosBot, and returns the response data as a JSONObject.
 * ejecutar is the single entry point and picks a private handler by the op name. Handlers read
 * parameters through the shared helpers texto, entero, peer, canal and bytesDe, which throw
 * ErrorApi with a short code when a value is missing or wrong. Send and publish handlers read a
 * state snapshot before the call and another after it, and learn what the call added from the
 * difference. Other exceptions are not caught here unless a handler turns them into an ErrorApi
 * code.
 */
package es.cynovex.privchat.demonio

import es.cynovex.p2pmsg.protocol.Canal
import es.cynovex.p2pmsg.protocol.Invitation
import es.cynovex.privchat.chat.ChatEngine
import es.cynovex.privchat.chat.MessageState
import es.cynovex.privchat.chat.MessageUi

import java.io.File
import java.util.Base64

import org.json.JSONArray
import org.json.JSONObject

/**
 * **Las operaciones del demonio.**
 *
 * ```
 * operador ── orden JSON ──▸ [ Operaciones.ejecutar ] ──▸ JSON ──▸ operador
 * ```
 *
 * Cada orden de la API local se traduce en una llamada al `ChatEngine` o a
 * los canales, y su resultado vuelve como JSON.
 *
 * - **Tamaños:** texto hasta [MAX_TEXTO] bytes, adjuntos hasta [MAX_ADJUNTO].
 * - **Rutas:** los binarios llegan en base64 o por ruta absoluta a un fichero
 *   existente; nunca por rutas relativas.
 * - **Nombres:** los nombres de fichero que entran se reducen a su último
 *   componente.
 * - `verificacion.comprobar` comprueba **por contacto**.
 */
class Operaciones(
    private val bot: ServiciosBot,
    private val version: String,
) {
    /**
     * A getter rather than a stored field, so each use reads bot.engine again and gets whatever
     * engine the bot holds at that moment.
     */
    private val engine: ChatEngine get() = bot.engine

    companion object {
        /**
         * 64 * 1024 = 65536 bytes of the UTF-8 encoding, not characters: a text of 40,000 two-byte
         * characters is 80,000 bytes and is rejected.
         */
        const val MAX_TEXTO = 64 * 1024
        /**
         * Checked on the decoded attachment in adjuntoEnviar, and on the file length in bytesDe
         * before the file is read.
         */
        const val MAX_ADJUNTO = 7_500_000
    }

    /** Despacha una orden. Devuelve los `datos` de la respuesta; los fallos vuelan. */
    fun ejecutar(op: String, p: JSONObject, conexion: ApiLocal.Conexion): JSONObject =
        when (op) {
            // --- leer ---------------------------------------------------
            "estado" -> estado()
            "contacto.listar" -> contactoListar()
            "invitacion.listar" -> invitacionListar()
            "mensaje.estado" -> mensajeEstado(p)
            "adjunto.leer" -> adjuntoLeer(p)
            "canal.listar" -> canalListar()
            "canal.invitacion" -> canalInvitacion(p)
            "verificacion.codigo" -> {
                // The same code is returned as plain text and as a base64 PNG QR, so a client can
                // show either one.
                val codigo = engine.myVerificationCode()
                JSONObject().put("texto", codigo).put("qr_png", base64(Qr.png(codigo)))
            }

            // --- emparejar ----------------------------------------------
            "invitacion.crear" -> invitacionCrear(p)
            "invitacion.revocar" -> {
                // Only the presence of invite_id is checked here; unlike the contact orders,
                // nothing is looked up before the engine call.
                engine.revokeInvitation(texto(p, "invite_id"))
                JSONObject()
            }
            "invitacion.borrar" -> {
                engine.deleteInvitation(texto(p, "invite_id"))
                JSONObject()
            }
            "contacto.anadir" -> contactoAnadir(p)
            "contacto.renombrar" -> {
                // peer(p) rejects a peer_id that is not a current contact, so rename, delete and
                // clear reach the engine only for known contacts.
                engine.renameContact(peer(p), texto(p, "nombre"))
                JSONObject()
            }
            "contacto.borrar" -> {
                engine.deleteContact(peer(p))
                JSONObject()
            }

            // --- verificar ----------------------------------------------
            "verificacion.comprobar" -> verificacionComprobar(p)

            // --- escribir -----------------------------------------------
            "mensaje.enviar" -> mensajeEnviar(p)
            "mensaje.confirmar" -> {
                // Confirming a message removes it through the engine's deleteMessage, keyed by
                // msg_id.
                engine.deleteMessage(texto(p, "msg_id"))
                JSONObject()
            }
            "adjunto.enviar" -> adjuntoEnviar(p)
            "conversacion.vaciar" -> {
                engine.clearConversation(peer(p))
                JSONObject()
            }
            "suscribir" -> suscribir(p, conexion)

            // --- el altavoz ---------------------------------------------
            "canal.crear" -> JSONObject().put("canal_id", bot.canales.crearCanal(texto(p, "nombre"), p.optString("descripcion", "")))
            "canal.borrar" -> {
                // canal(p) only checks that canal_id is present; whether the channel exists is
                // left to the channel service.
                bot.canales.borrarCanal(canal(p))
                JSONObject()
            }
            "canal.publicar" -> canalPublicar(p)
            "canal.publicar_foto" -> canalPublicarFoto(p)
            "canal.recortar" -> {
                // entero requires the key to be present; a present value that is not a number
                // becomes 0 through optInt.
                bot.canales.recortarHistoria(canal(p), entero(p, "conservar"))
                JSONObject()
            }

            // ---- el buzón ----------------------------------------------
            "buzon.invitacion" -> buzonInvitacion(p)
            "buzon.estado" -> buzonEstado()
            else -> throw ErrorApi("op_desconocida", op)
        }

    // ---- leer -------------------------------------------------------------

    /** Identidad, Tor, versión, contadores y el tráfico de relleno enviado y recibido. */
    private fun estado(): JSONObject {
        // Read once, so the sent and received counters come from the same snapshot.
        val relleno = engine.dummyTraffic.value
        // An empty onion address is sent as JSON null rather than "". desde is arrancadoEn divided
        // by 1000 with integer division, so 5,500 becomes 5.
        return JSONObject()
            .put("peer_id", engine.peerId)
            .put("huella", engine.identity.publicBundle().fingerprint())
            .put("onion", engine.address.ifEmpty { null } ?: JSONObject.NULL)
            .put("tor", bot.estadoTor)
            .put("version", version)
            .put("desde", bot.arrancadoEn / 1000)
            .put("contactos", engine.state.value.contacts.size)
            .put("canales", bot.canales.state.value.propios.size)
            .put(
                "relleno",
                JSONObject()
                    .put("enviados", relleno.sent)
                    .put("recibidos", relleno.received),
            )
    }

    // ---- suscribir --------------------------------------------------------

    private fun suscribir(p: JSONObject, conexion: ApiLocal.Conexion): JSONObject {
        // The flag is set before any replay, so the connection counts as subscribed even when
        // nothing is replayed.
        conexion.suscrita = true
        // Con `reponer`, se repiten los eventos de los mensajes entrantes que
        // siguen guardados.
        val repuestos = JSONArray()
        // Only incoming messages of current contacts are replayed. eventoMensaje can return null,
        // and those messages are skipped, so the count can be lower than the number of incoming
        // messages.
        if (p.optBoolean("reponer")) {
            val estado = engine.state.value
            for (contacto in estado.contacts) {
                for (m in estado.messages(contacto.peerId)) {
                    if (!m.outgoing) bot.eventoMensaje(contacto.peerId, m.id)?.let(repuestos::put)
                }
            }
        }
        // repuestos is the length of the same array that is sent as eventos.
        return JSONObject().put("repuestos", repuestos.length()).put("eventos", repuestos)
    }

    private fun invitacionCrear(p: JSONObject): JSONObject {
        // A missing or blank label becomes "Sin nombre"; publica is false when absent.
        val etiqueta = p.optString("etiqueta", "").ifBlank { "Sin nombre" }
        val publica = p.optBoolean("publica", false)
        // Primero la invitación normal; si es pública, se marca y se pide su texto.
        val unica = engine.createInvitation(etiqueta)
        val inviteId = ServiciosBot.inviteIdDe(unica)
        val texto = if (publica) bot.marcarPublica(inviteId).let { engine.invitationText(inviteId) } else unica
        val datos =
            JSONObject()
                .put("invite_id", inviteId)
                .put("texto", texto)
                .put("publica", publica)
                .put("caduca_dia_unix", engine.caducidadInvitacion())
                .put("nota", "El texto vale 28 dias: las prekeys rotan cada semana y se conservan cuatro. El QR compacto no caduca.")
        // The QR is optional and encodes invitationQrPayload, not the text returned in texto.
        if (p.optBoolean("qr")) datos.put("qr_png", base64(Qr.png(engine.invitationQrPayload(inviteId))))
        return datos
    }

    private fun invitacionListar() =
        JSONObject().put(
            "invitaciones",
            JSONArray().apply {
                // createdAt is sent as a Long, a missing usedByPeerId as JSON null, and publica
                // comes from the bot, not the engine.
                for (i in engine.state.value.invitations) {
                    put(
                        JSONObject()
                            .put("invite_id", i.inviteId)
                            .put("etiqueta", i.label)
                            .put("creada", i.createdAt.toLong())
                            .put("usos", i.useCount)
                            .put("usada_por", i.usedByPeerId ?: JSONObject.NULL)
                            .put("revocada", i.revoked)
                            .put("publica", bot.esPublica(i.inviteId)),
                    )
                }
            },
        )

    private fun contactoAnadir(p: JSONObject): JSONObject {
        // A missing invitation fails with falta_parametro; an empty nombre is passed on as is.
        val invitacion = texto(p, "invitacion")
        val nombre = p.optString("nombre", "")
        val peerId =
            try {
                // InvalidInvitation becomes invitacion_invalida, with the reason's enum name in
                // lower case: a reason named FOO_BAR is sent as foo_bar.
                engine.addContactFromInvitation(invitacion, nombre)
            } catch (e: Invitation.InvalidInvitation) {
                throw ErrorApi("invitacion_invalida", e.motivo.name.lowercase())
            }
        // La retención por defecto se aplica también al contacto nuevo.
        engine.setEphemeralTtl(peerId, bot.retencionSegundos)
        return JSONObject().put("peer_id", peerId)
    }

    private fun contactoListar() =
        JSONObject().put(
            "contactos",
            JSONArray().apply {
                // A contact with no viaInvitation gets JSON null in via_invitacion.
                for (c in engine.state.value.contacts) {
                    put(
                        JSONObject()
                            .put("peer_id", c.peerId)
                            .put("nombre", c.name)
                            .put("verificado", c.verified)
                            .put("huella", c.fingerprint)
                            .put("via_invitacion", c.viaInvitation ?: JSONObject.NULL)
                            .put("pendientes", c.pending)
                            .put("sin_leer", c.unread),
                    )
                }
            },
        )

    // ---- verificar --------------------------------------------------------

    private fun verificacionComprobar(p: JSONObject): JSONObject {
        // The when is an expression with no else, so it compiles only while it covers every
        // VerificationResult subtype. A new subtype breaks the build here until it is given a
        // name.
        val resultado =
            engine.verifyWithScannedCode(peer(p), texto(p, "codigo")).let {
                when (it) {
                    is ChatEngine.VerificationResult.Coincide -> "coincide"
                    is ChatEngine.VerificationResult.NoCoincide -> "no_coincide"
                    is ChatEngine.VerificationResult.EsOtroContacto -> "es_otro_contacto"
                    is ChatEngine.VerificationResult.EsMiPropioCodigo -> "es_el_tuyo"
                    is ChatEngine.VerificationResult.CodigoInvalido -> "codigo_invalido"
                }
            }
        return JSONObject().put("resultado", resultado)
    }

    // ---- escribir ---------------------------------------------------------

    private fun mensajeEnviar(p: JSONObject): JSONObject {
        // The contact is checked first, so an unknown contact is reported before the size check.
        val peerId = peer(p)
        val cuerpo = texto(p, "texto")
        if (cuerpo.toByteArray().size > MAX_TEXTO) throw ErrorApi("demasiado_grande")
        // A blank reply id becomes null, meaning the text is not a reply; a missing, zero or
        // negative delay sends at once.
        val respuestaA = p.optString("respuesta_a", "").ifBlank { null }
        val retardo = p.optInt("retardo_ms", 0)

        // Con retardo el envío queda programado y todavía no hay id de mensaje.
        if (retardo > 0) {
            if (engine.state.value.contact(peerId) == null) throw ErrorApi("sin_sesion")
            // A delayed send gets no message yet, so msg_id is null and only the time returned by
            // enviarConRetardo is reported.
            val programadoMs = bot.enviarConRetardo(peerId, cuerpo, respuestaA, retardo)
            return JSONObject().put("msg_id", JSONObject.NULL).put("programado_ms", programadoMs)
        }

        // The ids are snapshotted before sending so the new one can be found by difference: before
        // {a, b}, after {a, b, c} with c outgoing, gives c. If several new outgoing ids appear,
        // the last one wins.
        val antes = engine.state.value.messages(peerId).map(MessageUi::id).toSet()
        try {
            // An IllegalStateException from sendText is reported as sin_sesion, carrying its
            // message.
            engine.sendText(peerId, cuerpo, respuestaA)
        } catch (e: IllegalStateException) {
            throw ErrorApi("sin_sesion", e.message)
        }
        // La id es la del último mensaje saliente que no estaba antes de encolar.
        val id =
            engine.state.value.messages(peerId).lastOrNull { it.outgoing && it.id !in antes }?.id
                ?: throw ErrorApi("interno", "el mensaje no aparece tras encolarlo")
        return JSONObject().put("msg_id", id)
    }

    private fun adjuntoEnviar(p: JSONObject): JSONObject {
        val peerId = peer(p)
        // Both separators are stripped: "dir/sub\x.txt" becomes "sub\x.txt" after '/', then
        // "x.txt" after '\'.
        val nombre = texto(p, "nombre").substringAfterLast('/').substringAfterLast('\\')
        // bytesDe may fail first; the size limit is applied to the decoded bytes.
        val contenido = bytesDe(p)
        if (contenido.size > MAX_ADJUNTO) throw ErrorApi("demasiado_grande")
        // Las imágenes se recomprimen y viajan con un nombre neutro.
        var mando = nombre
        val bytes =
            if (Imagenes.esImagen(nombre)) {
                try {
                    // The name uses the current time in seconds. If recompression throws, the
                    // order fails, so this renamed value is never sent.
                    mando = "foto-${System.currentTimeMillis() / 1000}.jpg"
                    // Called with one argument here, unlike the channel photo path, which passes a
                    // second value.
                    Imagenes.recomprimir(contenido)
                } catch (e: Imagenes.ImagenIlegible) {
                    throw ErrorApi("imagen_ilegible", e.message)
                }
            } else {
                contenido
            }
        // The snapshot is taken after image processing, right before the send.
        val antes = engine.state.value.messages(peerId).map(MessageUi::id).toSet()
        try {
            engine.sendAttachment(peerId, mando, bytes)
        } catch (e: IllegalStateException) {
            throw ErrorApi("sin_sesion", e.message)
        }
        // Misma regla que para el texto: la id es la del saliente nuevo.
        val id =
            engine.state.value.messages(peerId).lastOrNull { it.outgoing && it.id !in antes }?.id
                ?: throw ErrorApi("interno", "el adjunto no aparece tras encolarlo")
        // bytes is the size actually sent, which for images is the recompressed size and can
        // differ from the input.
        return JSONObject().put("msg_id", id).put("nombre", mando).put("bytes", bytes.size)
    }

    /** Estado guardado de un mensaje, con el nombre que usa la API. */
    private fun mensajeEstado(p: JSONObject): JSONObject {
        val id = texto(p, "msg_id")
        // The state comes from storage by id, not from the engine snapshot. An unknown id gives
        // mensaje_desconocido, and every MessageState value maps to one API name.
        val estado = bot.storage.messageState(id) ?: throw ErrorApi("mensaje_desconocido")
        val nombre =
            when (MessageState.of(estado)) {
                MessageState.PENDING -> "en_cola"
                MessageState.SENT_UNCONFIRMED -> "enviado"
                MessageState.ACKED -> "entregado"
                MessageState.FAILED -> "fallido"
                MessageState.PROGRAMADO -> "programado"
                MessageState.PERDIDO -> "perdido"
                MessageState.EN_PAQUETE -> "en_paquete"
                MessageState.EN_BUZON -> "en_buzon"
                MessageState.POR_RADIO -> "por_radio"
            }
        return JSONObject().put("estado", nombre)
    }

    private fun adjuntoLeer(p: JSONObject): JSONObject {
        val id = texto(p, "msg_id")
        // All contacts' messages are searched for that id with an attachment, so a known id
        // without an attachment is reported as adjunto_desconocido.
        val estado = engine.state.value
        val mensaje =
            estado.contacts.asSequence().flatMap { estado.messages(it.peerId).asSequence() }
                .firstOrNull { it.id == id && it.attachment != null }
                ?: throw ErrorApi("adjunto_desconocido")
        // Any exception from readAttachment becomes adjunto_ilegible and its detail is dropped.
        val bytes = try {
            engine.readAttachment(id)
        } catch (e: Exception) {
            throw ErrorApi("adjunto_ilegible")
        }
        // The non-null assertion holds because the search above only accepts messages whose
        // attachment is not null.
        return JSONObject().put("nombre", mensaje.attachment!!.name).put("base64", base64(bytes))
    }

    // ---- el altavoz -------------------------------------------------------

    private fun canalListar(): JSONObject {
        // refresh runs before the snapshot is read. A channel with no publications reports
        // ultimo_seq 0.
        bot.canales.refresh()
        return JSONObject().put(
            "canales",
            JSONArray().apply {
                for (c in bot.canales.state.value.propios) {
                    put(
                        JSONObject()
                            .put("canal_id", c.canalId)
                            .put("nombre", c.nombre)
                            .put("descripcion", c.descripcion)
                            .put("onion", c.onion ?: JSONObject.NULL)
                            .put("publicaciones", c.publicaciones.size)
                            .put("ultimo_seq", c.publicaciones.lastOrNull()?.seq ?: 0)
                            .put("sondeos", c.sondeos)
                            .put("bytes_servidos", c.bytesServidos)
                            .put("creado", c.creadoEn.toLong()),
                    )
                }
            },
        )
    }

    private fun canalInvitacion(p: JSONObject): JSONObject {
        // A null invitation means no onion address yet, reported as sin_onion.
        val invitacion = bot.canales.invitacionDe(canal(p)) ?: throw ErrorApi("sin_onion", "Tor no ha publicado el canal todavia")
        // The same encoded text is returned as plain text and as a QR.
        val texto = Canal.encodeInvitacion(invitacion)
        return JSONObject().put("texto", texto).put("qr_png", base64(Qr.png(texto)))
    }

    private fun canalPublicar(p: JSONObject): JSONObject {
        val id = canal(p)
        val cuerpo = texto(p, "texto")
        // Post text has its own limit of 12_288 UTF-8 bytes, separate from MAX_TEXTO.
        if (cuerpo.toByteArray().size > 12_288) throw ErrorApi("demasiado_grande")
        // An unknown channel fails before publishing; this snapshot is kept to compare publication
        // counts afterwards.
        val antes = bot.canales.state.value.propio(id) ?: throw ErrorApi("canal_desconocido")
        bot.canales.publicar(id, cuerpo)
        // Si no aparece una publicación nueva, no se publicó.
        val despues = bot.canales.state.value.propio(id)!!.publicaciones
        // Success is judged only by the publication count growing; the new seq is that of the last
        // publication.
        if (despues.size == antes.publicaciones.size) throw ErrorApi("no_publicado", "material del canal ilegible")
        return JSONObject().put("seq", despues.last().seq)
    }

    private fun canalPublicarFoto(p: JSONObject): JSONObject {
        val id = canal(p)
        // The channel is checked before the image is decoded, so an unknown channel fails without
        // any image work.
        bot.canales.state.value.propio(id) ?: throw ErrorApi("canal_desconocido")
        // The caption is optional and may be empty, but it has the same 12_288-byte limit as post
        // text.
        val cuerpo = p.optString("pie", "")
        if (cuerpo.toByteArray().size > 12_288) throw ErrorApi("demasiado_grande")
        val jpeg =
            try {
                // Base64 input is decoded in full here; only a file path is size-checked before
                // reading, inside bytesDe.
                Imagenes.recomprimir(bytesDe(p), 921_600)
            } catch (e: Imagenes.ImagenIlegible) {
                throw ErrorApi("imagen_ilegible", e.message)
            }
        // This snapshot is taken after recompression, immediately before publishing.
        val antes = bot.canales.state.value.propio(id)!!.publicaciones
        bot.canales.publicarFoto(id, jpeg, cuerpo)
        val despues = bot.canales.state.value.propio(id)!!.publicaciones
        if (despues.size == antes.size) throw ErrorApi("no_publicado")
        return JSONObject().put("seq", despues.last().seq).put("bytes", jpeg.size)
    }

    // ---- el buzón ---------------------------------------------------------

    /** Texto de invitación para el dueño de este Buzón, mientras aún no tenga uno. */
    private fun buzonInvitacion(p: JSONObject): JSONObject {
        // These failures throw IllegalArgumentException rather than ErrorApi, unlike the other
        // handlers.
        val buzon = bot.buzon ?: throw IllegalArgumentException("este demonio no corre como Buzón: arráncalo con --buzon")
        // The invitation is only offered while the mailbox has no owner.
        if (buzon.dueno() != null) throw IllegalArgumentException("este Buzón ya tiene dueño")
        return JSONObject().put("texto", buzon.invitacion())
    }

    /** Dueño del Buzón, lo que guarda en cada sentido y los enlaces cercanos vivos. */
    private fun buzonEstado(): JSONObject {
        val buzon = bot.buzon ?: throw IllegalArgumentException("este demonio no corre como Buzón: arráncalo con --buzon")
        // guardados returns a pair: first what is held for the owner, then what is held from the
        // owner.
        val (paraDueno, delDueno) = buzon.guardados()
        // With no cerca service, enlaces is 0; with no owner, dueno is JSON null.
        return JSONObject()
            .put("dueno", buzon.dueno() ?: JSONObject.NULL)
            .put("guardados_para_el_dueno", paraDueno)
            .put("guardados_del_dueno", delDueno)
            .put("enlaces", bot.cerca?.enlacesVivos()?.size ?: 0)
    }

    /**
     * optString returns the default for an absent key or JSON null, and turns other values into
     * text: a number 5 becomes "5". An empty result fails with the key's name.
     */
    private fun texto(p: JSONObject, clave: String): String =
        p.optString(clave, "").ifEmpty { throw ErrorApi("falta_parametro", clave) }

    private fun entero(p: JSONObject, clave: String): Int {
        // Presence is checked first. optInt then converts the value, so "10" becomes 10 and "x"
        // becomes 0.
        if (!p.has(clave)) throw ErrorApi("falta_parametro", clave)
        return p.optInt(clave)
    }

    /** Un contacto tuyo, o el error que se cuenta a la cara. */
    private fun peer(p: JSONObject): String {
        // Every order that takes a peer_id goes through this lookup, which rejects ids that are
        // not current contacts.
        val peerId = texto(p, "peer_id")
        if (engine.state.value.contact(peerId) == null) throw ErrorApi("contacto_desconocido")
        return peerId
    }

    /**
     * Only presence is checked; handlers that need the channel look it up themselves.
     */
    private fun canal(p: JSONObject): String = texto(p, "canal_id")

    /** Base64 o ruta absoluta existente — y ahí se acaban las rutas. */
    private fun bytesDe(p: JSONObject): ByteArray {
        // base64 takes priority when both are given; an empty base64 falls through to ruta. The
        // basic decoder rejects URL-safe characters and line breaks, which gives base64_invalido.
        p.optString("base64", "").ifEmpty { null }?.let { b64 ->
            return try {
                Base64.getDecoder().decode(b64)
            } catch (e: IllegalArgumentException) {
                throw ErrorApi("base64_invalido")
            }
        }
        // With neither key present the error names both options.
        val ruta = p.optString("ruta", "").ifEmpty { null } ?: throw ErrorApi("falta_parametro", "base64 o ruta")
        val f = File(ruta)
        // Relative paths and anything that is not a regular file, such as a directory or a missing
        // path, are rejected. The length is checked before reading, so an oversized file is never
        // loaded.
        if (!f.isAbsolute || !f.isFile) throw ErrorApi("ruta_invalida")
        if (f.length() > MAX_ADJUNTO) throw ErrorApi("demasiado_grande")
        return f.readBytes()
    }

    /**
     * Standard alphabet with padding and no line breaks; this is used for QR PNGs, attachments and
     * the verification code image.
     */
    private fun base64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)
}
