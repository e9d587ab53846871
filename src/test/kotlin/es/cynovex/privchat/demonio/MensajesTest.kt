/*
 * Tests message sending between bots that run inside the test process. Each test builds nodes in
 * the temporary directory, pairs them with `emparejar` and drives them through each node's
 * Unix-socket API. Every node created is kept in `abiertos` and closed after the test. `estado`
 * returns the error code when no state comes back, so success and failure can both be compared
 * with one string. `recibidos` lists a node's stored incoming messages by subscribing with
 * `reponer`.
 */
package es.cynovex.privchat.demonio

import com.sun.net.httpserver.HttpServer
import es.cynovex.p2pmsg.transport.ArtiNative
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.time.Duration
import java.util.Base64
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir

/**
 * Each test in the class is bounded to 120 seconds.
 */
@Timeout(120)
class MensajesTest {
    @TempDir lateinit var t: File
    private val abiertos = mutableListOf<NodoPrueba>()

    @AfterEach
    fun cerrar() = abiertos.reversed().forEach { runCatching { it.close() } }

    private fun nodo(n: String, relleno: Boolean = false) = NodoPrueba.crear(File(t, n), relleno = relleno).also(abiertos::add)
    private fun par() = (nodo("a") to nodo("b")).also { emparejar(it.first, it.second) }
    private fun NodoPrueba.enviar(peer: String, texto: String, vararg mas: Pair<String, Any?>) =
        api("mensaje.enviar", campos("peer_id" to peer, "texto" to texto, *mas))
    /**
     * A missing `estado` falls back to the `error` field, for example "mensaje_desconocido" after
     * a conversation is emptied.
     */
    private fun NodoPrueba.estado(id: Any) = api("mensaje.estado", campos("msg_id" to id)).let { it.optString("estado", it.optString("error")) }
    /** Los entrantes guardados, como los repone `suscribir`. */
    private fun recibidos(n: NodoPrueba) = n.ok("suscribir", campos("reponer" to true)).getJSONArray("eventos").map { it as JSONObject }
    private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)

    @Test
    fun `enviar queda entregado, el evento llega al suscrito, confirmar y vaciar borran`() {
        val (a, b) = par()
        // The subscription stays open on this connection, so the event pushed for `a`'s send can
        // be read from it.
        val id = b.conectar().use { s ->
            assertEquals(0, s.llamar(campos("op" to "suscribir", "id" to 1)).getInt("repuestos"))
            val id = a.ok("mensaje.enviar", campos("peer_id" to b.peerId, "texto" to "hola")).getString("msg_id")
            // The blocking read is cut off after 10 seconds, so a missing event fails the test
            // instead of hanging it.
            val ev = JSONObject(assertTimeoutPreemptively<String>(Duration.ofSeconds(10)) { s.leer() })
            assertEquals(listOf("mensaje", a.peerId, id, "hola"), listOf(ev["evento"], ev["peer_id"], ev["msg_id"], ev["texto"]))
            id
        }
        assertEquals("entregado", a.estado(id))
        assertEquals(listOf("hola"), recibidos(b).map { it["texto"] })
        // After confirmation, `b` no longer replays the message; emptying the conversation on `a`
        // then makes its id unknown there.
        b.ok("mensaje.confirmar", campos("msg_id" to id))
        assertEquals(emptyList<Any>(), recibidos(b))
        a.ok("conversacion.vaciar", campos("peer_id" to b.peerId))
        assertEquals("mensaje_desconocido", a.estado(id))
    }

    @Test
    fun `demasiado_grande, contacto_desconocido e imagen_ilegible`() {
        val (a, b) = par()
        // 70,000 characters is over the size limit.
        assertEquals("demasiado_grande", a.enviar(b.peerId, "x".repeat(70_000))["error"])
        // 32 hex zeros form a peer id that `a` has no contact for.
        assertEquals("contacto_desconocido", a.enviar("00".repeat(16), "hola")["error"])
        val roto = campos("peer_id" to b.peerId, "nombre" to "f.png", "base64" to b64("no soy un png".toByteArray()))
        assertEquals("imagen_ilegible", a.api("adjunto.enviar", roto)["error"])
        // None of the rejected sends reached `b`.
        assertEquals(emptyList<Any>(), recibidos(b))
    }

    @Test
    fun `con el destinatario parado queda en_cola y al volver llega una vez`() {
        val (a, b) = par()
        // With `b` closed, the send is left queued on `a`.
        b.close()
        val id = a.enviar(b.peerId, "luego")["msg_id"]
        assertEquals("en_cola", a.estado(id))
        // The constructor reopens the existing directory without initializing it again, and `a`
        // retries until delivery, with exactly one copy received.
        val b2 = NodoPrueba(File(t, "b")).also(abiertos::add)
        assertTrue(esperar { a.estado(id) == "entregado" })
        assertEquals(listOf("luego"), recibidos(b2).map { it["texto"] })
    }

    @Test
    fun `el mismo mensaje entregado dos veces se guarda una`() {
        val (a, b) = par()
        // Una onion impostora se queda el primer paquete y no contesta: A reintenta.
        val reg = File(System.getenv("PRIVCHAT_TOR_DIR") ?: File(System.getProperty("java.io.tmpdir"), "privchat-tor").path, b.bot.engine.address)
        val puerto = reg.readText()
        val cogidos = LinkedBlockingQueue<ByteArray>()
        val falsa = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        falsa.createContext("/") { x -> cogidos += x.requestBody.readBytes(); x.sendResponseHeaders(500, -1); x.close() }
        falsa.start()
        reg.writeText("${falsa.address.port}")
        val id = a.enviar(b.peerId, "uno")["msg_id"]
        // The fake server stops before the real port is restored, so the retry reaches `b`.
        falsa.stop(0)
        reg.writeText(puerto)
        assertTrue(esperar { a.estado(id) == "entregado" })
        // La copia retenida llega tarde: ni se duplica ni vuelve tras confirmar.
        val tarde = cogidos.poll(5, TimeUnit.SECONDS)!!
        // Replaying the captured packet straight to `b` must not add a second copy, and after
        // confirmation it must not bring the message back.
        ArtiNative.pedir(b.bot.engine.address, "/paquete", tarde)
        assertEquals(listOf("uno"), recibidos(b).map { it["texto"] })
        b.ok("mensaje.confirmar", campos("msg_id" to id))
        ArtiNative.pedir(b.bot.engine.address, "/paquete", tarde)
        assertEquals(emptyList<Any>(), recibidos(b))
    }

    @Test
    fun `la retencion borra el entrante sin confirmar`() {
        val (a, b) = par()
        // `b` gets an ephemeral TTL of 1 for `a`'s messages, so the unconfirmed message is stored
        // at first and then has to disappear within 10 seconds.
        b.bot.engine.setEphemeralTtl(a.peerId, 1)
        a.enviar(b.peerId, "efimero")
        assertEquals(1, recibidos(b).size)
        assertTrue(esperar(10_000) { recibidos(b).isEmpty() })
    }

    @Test
    fun `retardo_ms programa el envio y respuesta_a viaja`() {
        val (a, b) = par()
        // With `retardo_ms` the send is only scheduled: the reply has a null `msg_id` plus
        // `programado_ms`, and nothing reaches `b` at first.
        val r = a.ok("mensaje.enviar", campos("peer_id" to b.peerId, "texto" to "tarde", "retardo_ms" to 1500, "respuesta_a" to "m1"))
        assertTrue(r.isNull("msg_id"))
        assertEquals(emptyList<Any>(), recibidos(b))
        assertTrue(esperar { recibidos(b).isNotEmpty() })
        // Arrival is checked to be no earlier than the scheduled time.
        assertTrue(System.currentTimeMillis() >= r.getLong("programado_ms"))
        assertEquals(listOf("tarde", "m1"), recibidos(b).single().let { listOf(it["texto"], it["respuesta_a"]) })
    }

    @Test
    fun `una imagen PNG llega como JPEG que adjunto_leer devuelve`() {
        val (a, b) = par()
        // A 40×30 PNG is built in memory.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        // The sent name includes a path, and the reply replaces it with `foto-<digits>.jpg`.
        val r = a.ok("adjunto.enviar", campos("peer_id" to b.peerId, "nombre" to "/home/yo/cara.png", "base64" to b64(png)))
        assertTrue(r.getString("nombre").matches(Regex("foto-\\d+\\.jpg")), "$r")
        val adj = recibidos(b).single().getJSONObject("adjunto")
        assertEquals(listOf(r["nombre"], r["bytes"]), listOf(adj["nombre"], adj["bytes"]))
        val jpeg = Base64.getDecoder().decode(b.ok("adjunto.leer", campos("msg_id" to r["msg_id"])).getString("base64"))
        // FF D8 is the JPEG start-of-image marker, and the decoded image keeps the 40×30 size.
        assertEquals(listOf(0xFF, 0xD8), jpeg.take(2).map { it.toInt() and 0xFF })
        assertEquals(40 to 30, ImageIO.read(jpeg.inputStream()).let { it.width to it.height })
    }

    @Test
    fun `relleno se cuenta en los dos sentidos y sin relleno no se manda`() {
        // `b`'s directory is initialized first and then opened with padding off, while `a` has
        // padding on.
        ServiciosBot.inicializar(File(t, "b").apply { mkdirs() }, PASS.toCharArray(), 1024)
        val a = nodo("a", relleno = true)
        val b = NodoPrueba(File(t, "b")).also(abiertos::add)
        emparejar(a, b)
        fun relleno(n: NodoPrueba) = n.ok("estado").getJSONObject("relleno")
        // The test waits up to 50 seconds until `a` has sent padding and `b` has counted some as
        // received.
        assertTrue(esperar(50_000) { relleno(a).getInt("enviados") > 0 && relleno(b).getInt("recibidos") > 0 })
        // `b` sends no padding, and padding never shows up as a stored message.
        assertEquals(0, relleno(b).getInt("enviados"))
        assertEquals(emptyList<Any>(), recibidos(b))
    }
}
