/*
 * Manages the node's own broadcast channels. Each channel has a record and signed posts in
 * AlmacenJdbc, an onion seed in an encrypted file under datos, and a mirror of all of these in
 * state. arrancar publishes one onion per stored channel with the given request handler, and parar
 * withdraws them. Posts are numbered from the record's ultimo counter and signed with the channel
 * seed. servir returns the posts after a desde sequence and adds to the channel's poll and byte
 * counters. Every public method and nueva synchronize on the instance.
 */
package es.cynovex.privchat.chat

import es.cynovex.p2pmsg.Registro
import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import es.cynovex.p2pmsg.protocol.InvitacionCanal
import es.cynovex.p2pmsg.storage.AlmacenJdbc
import es.cynovex.p2pmsg.storage.ContentVault
import es.cynovex.p2pmsg.transport.ArtiNative
import es.cynovex.privchat.demonio.ErrorApi
import es.cynovex.privchat.demonio.OnionPrevisto
import java.io.File
import java.util.Base64
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

data class EstadoCanales(val propios: List<CanalPropio>) {
    /**
     * Finds a channel by id, or returns null when the id is not among the own channels.
     */
    fun propio(id: String): CanalPropio? = propios.firstOrNull { it.canalId == id }
}

data class CanalPropio(
    val canalId: String, val nombre: String, val descripcion: String, val onion: String?,
    val publicaciones: List<Publicacion>, val sondeos: Long, val bytesServidos: Long, val creadoEn: Long,
)

/** [fecha] en segundos; [firma] Ed25519 con la semilla del onion del canal (ver `Canales.firmado`). */
class Publicacion(val seq: Long, val texto: String, val foto: ByteArray?, val fecha: Long, val firma: ByteArray) {
    /**
     * Binary fields are written as standard base64. foto is omitted when null, and publicacion
     * reads an absent foto back as null.
     */
    fun json(): JSONObject = JSONObject().put("seq", seq).put("texto", texto).put("fecha", fecha).put("firma", b64(firma))
        .apply { foto?.let { put("foto", b64(it)) } }
}

private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)

/**
 * Los canales propios ("el altavoz"): cada uno con su onion, de semilla en `datos/canales/<id>.semilla`,
 * y sus publicaciones firmadas en la base, servidas a quien sondee `/canal/<id>?desde=<seq>`.
 */
class Canales(private val storage: AlmacenJdbc, private val datos: File, private val contentKey: ByteArray) {
    private val estado = MutableStateFlow(EstadoCanales(emptyList()))
    val state: StateFlow<EstadoCanales> = estado
    // Maps channel id to published onion address, filled only while started. refresh copies it
    // into CanalPropio.onion, so a channel that is not published shows null.
    private val onions = HashMap<String, String>()
    // Non-null only between arrancar and parar. crearCanal checks it to decide whether to publish
    // a new channel at once.
    private var manejador: ((String, ByteArray) -> ByteArray)? = null

    // state reflects the stored channels from construction, before any onion is published.
    init { refresh() }

    @Synchronized
    fun arrancar(manejador: (String, ByteArray) -> ByteArray) {
        this.manejador = manejador
        // Publishes every stored channel. publicarOnion logs a failure per channel and carries on
        // with the rest.
        storage.todos(CANALES).forEach { (id, _) -> publicarOnion(id) }
        refresh()
    }

    @Synchronized
    fun parar() {
        manejador = null
        onions.values.forEach { ArtiNative.retirar(it) }
        onions.clear()
        refresh()
    }

    @Synchronized
    fun crearCanal(nombre: String, descripcion: String): String {
        // Eight random bytes give a 16-hex-digit channel id.
        val id = CryptoPrimitives.hex(CryptoPrimitives.randomBytes(8))
        OnionPrevisto.direccion(vault(id), contentKey)
        // ultimo starts at 0, so the first post gets seq 1. The poll and byte counters start at
        // zero.
        storage.poner(CANALES, id, JSONObject().put("nombre", nombre).put("descripcion", descripcion)
            .put("creado", System.currentTimeMillis() / 1000).put("ultimo", 0).put("sondeos", 0).put("bytes", 0))
        if (manejador != null) publicarOnion(id)
        refresh()
        return id
    }

    @Synchronized
    fun borrarCanal(id: String) {
        // Throws ErrorApi canal_desconocido for an unknown id before anything is removed.
        registro(id)
        onions.remove(id)?.let { ArtiNative.retirar(it) }
        // Deletes the posts listed in state, which refresh and nueva keep in step with the store.
        estado.value.propio(id)?.publicaciones?.forEach { storage.borrar(PUBLICACIONES, "$id/${it.seq}") }
        storage.borrar(CANALES, id)
        vault(id).delete()
        refresh()
    }

    fun publicar(id: String, texto: String) = nueva(id, texto, null)

    fun publicarFoto(id: String, jpeg: ByteArray, pie: String) = nueva(id, pie, jpeg)

    @Synchronized
    fun recortarHistoria(id: String, conservar: Int) {
        registro(id)
        val pubs = estado.value.propio(id)?.publicaciones ?: return
        // Keeps the newest conservar posts and deletes the rest. For example, with seqs 1 to 5 and
        // conservar 2, posts 1 to 3 go. A negative value counts as 0 and removes all of them.
        // ultimo is not touched, so later posts keep numbering upward.
        pubs.dropLast(conservar.coerceAtLeast(0)).forEach { storage.borrar(PUBLICACIONES, "$id/${it.seq}") }
        refresh()
    }

    /** Rehace [state] con lo guardado en la base. */
    @Synchronized
    fun refresh() {
        // Post ids are "channelId/seq", so the text before the slash groups posts by channel.
        val pubs = storage.todos(PUBLICACIONES).groupBy({ it.first.substringBefore('/') }) { publicacion(it.second) }
        estado.value = EstadoCanales(storage.todos(CANALES).map { (id, r) ->
            CanalPropio(id, r.getString("nombre"), r.optString("descripcion"), onions[id],
                pubs[id].orEmpty().sortedBy { it.seq }, r.optLong("sondeos"), r.optLong("bytes"), r.optLong("creado"))
        })
    }

    @Synchronized
    fun invitacionDe(id: String): InvitacionCanal? {
        val r = registro(id)
        return onions[id]?.let { InvitacionCanal(it, id, r.getString("nombre")) }
    }

    @Synchronized
    fun servir(ruta: String, cuerpo: ByteArray): ByteArray {
        // For example, "/canal/ab12?desde=3" gives id ab12 here and desde 3 below.
        val id = ruta.substringBefore('?').removePrefix("/canal/")
        val c = estado.value.propio(id)
        val r = storage.leer(CANALES, id)
        // An unknown channel, a missing record and a wrong prefix all get the same error body
        // rather than an exception.
        if (c == null || r == null || !ruta.startsWith("/canal/")) return JSONObject().put("error", "canal_desconocido").toString().toByteArray()
        // A missing or non-numeric desde counts as 0, which returns every stored post.
        val desde = ruta.substringAfter('?', "").split('&').firstOrNull { it.startsWith("desde=") }
            ?.substringAfter('=')?.toLongOrNull() ?: 0
        val respuesta = JSONObject().put("canal_id", id).put("nombre", c.nombre).put("descripcion", c.descripcion)
            .put("publicaciones", JSONArray(c.publicaciones.filter { it.seq > desde }.map { it.json() }))
            .toString().toByteArray()
        // Counts the poll and adds the reply size in bytes, then persists both in the channel
        // record.
        r.put("sondeos", r.optLong("sondeos") + 1).put("bytes", r.optLong("bytes") + respuesta.size)
        storage.poner(CANALES, id, r)
        // Updates only the two counters in state instead of rebuilding it from the store.
        estado.value = EstadoCanales(estado.value.propios.map {
            if (it.canalId == id) it.copy(sondeos = r.getLong("sondeos"), bytesServidos = r.getLong("bytes")) else it
        })
        return respuesta
    }

    @Synchronized
    private fun nueva(id: String, texto: String, foto: ByteArray?) {
        val r = registro(id)
        // If the seed file cannot be read or opened, a warning is logged and the call returns
        // without a post and without advancing ultimo.
        val semilla = runCatching { semilla(id) }.getOrElse { Registro.w(TAG, "semilla del canal $id ilegible", it); return }
        // The counter lives in the channel record, so seqs keep rising even after posts are
        // deleted.
        val seq = r.optLong("ultimo") + 1
        val fecha = System.currentTimeMillis() / 1000
        val p = Publicacion(seq, texto, foto, fecha, CryptoPrimitives.firmar(semilla, firmado(id, seq, fecha, texto, foto)))
        storage.poner(CANALES, id, r.put("ultimo", seq))
        storage.poner(PUBLICACIONES, "$id/$seq", p.json())
        // Appends to state directly. The new seq is larger than every existing one, so the list
        // keeps the sorted order that refresh builds.
        estado.value = EstadoCanales(estado.value.propios.map { if (it.canalId == id) it.copy(publicaciones = it.publicaciones + p) else it })
    }

    /** Lo firmado, UTF-8: "privchat-canal\n<canal_id>\n<seq>\n<fecha>\n<sha256(foto) hex, o vacío>\n<texto>". */
    private fun firmado(id: String, seq: Long, fecha: Long, texto: String, foto: ByteArray?): ByteArray =
        "privchat-canal\n$id\n$seq\n$fecha\n${foto?.let { CryptoPrimitives.hex(CryptoPrimitives.sha256(it)) } ?: ""}\n$texto".toByteArray()

    private fun publicarOnion(id: String) {
        // Nothing is published before arrancar or after parar.
        val m = manejador ?: return
        // On failure the id stays out of onions, so the channel shows no onion until the next
        // arrancar.
        runCatching { onions[id] = ArtiNative.publicar(semilla(id), m) }
            .onFailure { Registro.w(TAG, "no se pudo publicar el canal $id", it) }
    }

    private fun registro(id: String) = storage.leer(CANALES, id) ?: throw ErrorApi("canal_desconocido")

    private fun vault(id: String) = File(datos, "canales/$id.semilla")

    // The seed file holds the onion seed sealed with contentKey, and ContentVault opens it.
    private fun semilla(id: String) = ContentVault.unwrap(contentKey, vault(id).readBytes())

    private fun publicacion(j: JSONObject) = Publicacion(j.getLong("seq"), j.getString("texto"),
        j.optString("foto", "").ifEmpty { null }?.let { Base64.getDecoder().decode(it) }, j.getLong("fecha"),
        Base64.getDecoder().decode(j.getString("firma")))

    private companion object {
        const val TAG = "canales"
        const val CANALES = "canales"
        const val PUBLICACIONES = "publicaciones"
    }
}
