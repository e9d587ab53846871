/*
 * Assembles and runs a bot from one data directory. The passphrase seal yields a master key; HKDF
 * turns it into a content key, and the content key into a hex key for the encrypted database. The
 * content key also unwraps the identity and onion seed files. Construction opens these in field
 * order and wires the engine's message, radio and event callbacks. arrancar publishes the onion,
 * starts channels, mesh and nearby links, and schedules periodic cycles; parar undoes this in
 * reverse and closes the database last. The companion creates, reseals, destroys and inspects a
 * data directory without building a bot.
 */
package es.cynovex.privchat.demonio

import es.cynovex.p2pmsg.Registro
import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import es.cynovex.p2pmsg.crypto.Identity
import es.cynovex.p2pmsg.protocol.Invitation
import es.cynovex.p2pmsg.storage.AlmacenJdbc
import es.cynovex.p2pmsg.storage.ContentVault
import es.cynovex.p2pmsg.storage.DatabaseKey
import es.cynovex.p2pmsg.storage.SelladoPassphrase
import es.cynovex.p2pmsg.transport.ArtiNative
import es.cynovex.privchat.chat.Canales
import es.cynovex.privchat.chat.ChatEngine
import java.io.File
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.json.JSONObject

private const val TAG = "Bot"

/**
 * El bot montado: abre el sello con la passphrase, la identidad y la base, y crea y une el motor,
 * los canales y, si se piden, el Buzón, los enlaces cercanos y la malla.
 */
class ServiciosBot(
    private val datos: File,
    passphrase: CharArray,
    verboso: Boolean = false,
    val retencionSegundos: Int = 7 * 86_400,
    maxContactos: Int = 1000,
    relleno: Boolean = true,
    buzonEnCasa: Boolean = false,
    buzonBluetooth: Boolean = false,
    malla: String? = null,
) {
    /**
     * Every later field depends on this key, so property order matters: a field declared above it
     * would read it before it is set. The label "contenido" must match the one that inicializar
     * uses, or nothing written there can be unwrapped.
     */
    private val contentKey = claveContenido(SelladoPassphrase.abrir(datos, passphrase))
    private val claveBase = claveBase(contentKey)
    val identity = identidad(datos, contentKey)
    val storage: AlmacenJdbc = run {
        // Runs before the open below so that a base still under the raw key held by DatabaseKey is
        // first re-encrypted under claveBase. DemonioTest checks that the raw key file is gone
        // afterwards and that the derived key then opens the base.
        migrarBaseALaClaveDerivada(datos, DatabaseKey(datos), claveBase)
        AlmacenJdbc.abrir(File(datos, BASE).absolutePath, claveBase)
    }
    val engine = ChatEngine(
        storage, identity, datos, contentKey, OnionPrevisto.direccion(File(datos, ONION), contentKey),
        retencionSegundos, maxContactos, relleno,
    )
    val canales = Canales(storage, datos, contentKey)
    val buzon: Buzon? = if (buzonEnCasa) Buzon(engine, storage) else null
    /**
     * buzon!! makes buzonEnCasa a precondition: asking for Bluetooth without a mailbox throws
     * NullPointerException while the bot is being built.
     */
    val cerca: Cercania? = if (buzonBluetooth) Cercania(MedioBleLinux(), buzon!!, engine) else null
    /**
     * Hands each packet heard on the mesh to engine.recibir, with true as its second argument; the
     * engine sends through the mesh only when this is non-null (see init).
     */
    private val radio = malla?.let { Malla(it) { p -> engine.recibir(p, true) } }
    /**
     * A single daemon thread runs both the periodic cycles and the delayed sends, so they never
     * overlap, and it does not keep the JVM alive on exit.
     */
    private val tareas = Executors.newSingleThreadScheduledExecutor { Thread(it, "bot-tareas").apply { isDaemon = true } }

    /**
     * Written by arrancar and parar and may be read from other threads; the values used here are
     * "apagado", "arrancando" and "en_linea".
     */
    @Volatile
    var estadoTor = "apagado"

    @Volatile
    var arrancadoEn = 0L

    /**
     * The lambda set in init reads this property at each call, so assigning it after construction
     * still takes effect; until then events are discarded.
     */
    var alEvento: (JSONObject) -> Unit = {}

    init {
        // eventoMensaje returns null when the message is no longer stored, and then no event is
        // emitted.
        engine.alMensaje = { peer, id -> eventoMensaje(peer, id)?.let { alEvento(it) } }
        radio?.let { r -> engine.radio = r::enviar }
        if (verboso) Registro.i(TAG, "peer ${identity.peerId}, datos en ${datos.absolutePath}")
    }

    fun arrancar() {
        arrancadoEn = System.currentTimeMillis()
        estadoTor = "arrancando"
        // The address returned by publishing the unwrapped seed becomes engine.address, which
        // parar checks before withdrawing. If publicar throws, estadoTor stays "arrancando".
        engine.address = ArtiNative.publicar(ContentVault.unwrap(contentKey, File(datos, ONION).readBytes()), engine::servir)
        canales.arrancar(CanalesServirRef(canales))
        estadoTor = "en_linea"
        radio?.arrancar()
        cerca?.arrancar()
        // The first run comes after 1 s, and each later one 3 s after the previous one ends.
        // runCatching matters because scheduleWithFixedDelay stops repeating once a run throws; if
        // engine.ciclo fails, that round also skips buzon.ciclo.
        tareas.scheduleWithFixedDelay({
            runCatching {
                engine.ciclo()
                buzon?.ciclo()
            }.onFailure { Registro.w(TAG, "ciclo", it) }
        }, 1, 3, TimeUnit.SECONDS)
    }

    fun parar() {
        // shutdownNow drops pending delayed sends and interrupts a running cycle. Waiting up to 5
        // s before closing the rest keeps a cycle from running against a closed database.
        tareas.shutdownNow()
        tareas.awaitTermination(5, TimeUnit.SECONDS)
        cerca?.parar()
        radio?.parar()
        canales.parar()
        // An empty address means nothing was published, so there is nothing to withdraw.
        if (engine.address.isNotEmpty()) ArtiNative.retirar(engine.address)
        estadoTor = "apagado"
        storage.cerrar()
    }

    /** El evento `mensaje` de un entrante guardado, o null si ya no está. */
    fun eventoMensaje(peer: String, msgId: String): JSONObject? {
        // Looks the message up by id in the peer's current message list. fecha is in whole
        // seconds, so a time of 12_345 ms becomes 12.
        val m = engine.state.value.messages(peer).firstOrNull { it.id == msgId } ?: return null
        return JSONObject().put("evento", "mensaje").put("peer_id", peer).put("msg_id", m.id).put("texto", m.text)
            .put("respuesta_a", m.replyTo ?: JSONObject.NULL).put("fecha", m.time / 1000)
            .put("adjunto", m.attachment?.let { JSONObject().put("nombre", it.name).put("bytes", it.size) } ?: JSONObject.NULL)
    }

    fun marcarPublica(inviteId: String) = engine.marcarPublica(inviteId)

    fun esPublica(inviteId: String) = engine.esPublica(inviteId)

    /** Programa un texto para dentro de [ms]; devuelve cuándo sale (ms unix). */
    fun enviarConRetardo(peer: String, texto: String, respuestaA: String?, ms: Int): Long {
        // The send runs on the same thread as the cycles, and any failure is only logged. A
        // negative ms runs at once, and once parar has run, schedule throws
        // RejectedExecutionException.
        tareas.schedule({
            runCatching { engine.sendText(peer, texto, respuestaA) }.onFailure { Registro.w(TAG, "envio programado", it) }
        }, ms.toLong(), TimeUnit.MILLISECONDS)
        // Computed after scheduling, so for ms = 1500 it is about now + 1500 and can differ
        // slightly from the real start.
        return System.currentTimeMillis() + ms
    }

    companion object {
        private const val IDENTIDAD = "identidad"
        private const val ONION = "onion.semilla"
        private const val BASE = "privchat.db"
        /**
         * The files a copy of the bot needs; the seal comes first, because nothing else opens
         * without it.
         */
        val FICHEROS_COPIA = listOf(SelladoPassphrase.FICHERO, IDENTIDAD, ONION, BASE, DatabaseKey.FICHERO_CRUDA)
        val DIRECTORIOS_COPIA = listOf("adjuntos", "canales")

        private fun claveContenido(maestra: ByteArray) = CryptoPrimitives.hkdf(maestra, "contenido")

        /** La clave derivada de la base. */
        private fun claveBase(contentKey: ByteArray) = CryptoPrimitives.hex(CryptoPrimitives.hkdf(contentKey, "base")).toCharArray()

        private fun identidad(datos: File, contentKey: ByteArray) =
            Identity.decodificar(ContentVault.unwrap(contentKey, File(datos, IDENTIDAD).readBytes()))

        /** Crea el bot en [datos]: sello, identidad, semilla de la onion, base y su primera prekey firmada. */
        fun inicializar(datos: File, passphrase: CharArray, memoriaKiB: Int): Identity {
            // memoriaKiB goes to the seal's creation; the tests pass 1024.
            val contentKey = claveContenido(SelladoPassphrase.crear(datos, passphrase, memoriaKiB))
            val identity = Identity.generar()
            File(datos, IDENTIDAD).writeBytes(ContentVault.wrap(contentKey, identity.codificar()))
            val onion = OnionPrevisto.direccion(File(datos, ONION), contentKey)
            val storage = AlmacenJdbc.abrir(File(datos, BASE).absolutePath, claveBase(contentKey))
            // The engine is built with zero retention, zero contacts and padding off only for this
            // one call, and the finally block closes the base even if it throws.
            try {
                // caducidadInvitacion crea la prekey firmada si aún no hay ninguna.
                ChatEngine(storage, identity, datos, contentKey, onion, 0, 0, false).caducidadInvitacion()
            } finally {
                storage.cerrar()
            }
            return identity
        }

        fun cambiarPassphrase(datos: File, vieja: CharArray, nueva: CharArray) = SelladoPassphrase.resellar(datos, vieja, nueva)

        /** El sello se tritura primero (sin él nada se abre); lo demás se sobrescribe con ruido y se borra. */
        fun destruir(datos: File) {
            // Refuses to act on a directory with no seal, so a wrong path is not wiped.
            if (!SelladoPassphrase.existe(datos)) throw SelladoPassphrase.SelloAusente()
            val sello = File(datos, SelladoPassphrase.FICHERO)
            (sequenceOf(sello) + datos.walkBottomUp().filter { it != sello }).forEach { f ->
                if (f.isFile) f.writeBytes(CryptoPrimitives.randomBytes(f.length().toInt()))
                // walkBottomUp visits a directory's files before the directory itself, so each
                // directory is already empty when it is deleted, and datos goes last.
                f.delete()
            }
        }

        /**
         * Reads the invite id from an encoded invitation; ContactosTest uses it to revoke.
         */
        fun inviteIdDe(texto: String) = Invitation.decode(texto).inviteId
    }
}
