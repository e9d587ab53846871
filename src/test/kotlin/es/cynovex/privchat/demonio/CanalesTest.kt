/*
 * Tests channels through a test node's API and by polling the channel's onion directly with
 * ArtiNative.pedir. The first test publishes text and a photo, decodes the invitation and checks
 * each post's Ed25519 signature against the key recovered from the onion address. It also checks
 * that polls and served bytes are counted. The others check trimming and sequence numbers, unknown
 * ids, persistence across a restart, and that deleting a channel withdraws its onion and removes
 * its seed file.
 */
package es.cynovex.privchat.demonio

import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import es.cynovex.p2pmsg.protocol.Canal
import es.cynovex.p2pmsg.transport.ArtiNative
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.util.Base64
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

@Timeout(120)
class CanalesTest {
    @TempDir lateinit var t: File

    /**
     * single throws if the id is absent or appears twice.
     */
    private fun NodoPrueba.canal(id: String) = ok("canal.listar").getJSONArray("canales").map { it as JSONObject }.single { it["canal_id"] == id }
    private fun NodoPrueba.crear() = ok("canal.crear", campos("nombre" to "Noticias", "descripcion" to "lo de hoy")).getString("canal_id")
    private fun NodoPrueba.publicar(id: String, texto: String) = ok("canal.publicar", campos("canal_id" to id, "texto" to texto)).getInt("seq")
    /**
     * desde is the last seq already seen; the body is empty.
     */
    private fun sondear(onion: String, id: String, desde: Int) = ArtiNative.pedir(onion, "/canal/$id?desde=$desde", ByteArray(0))
    private fun seqs(r: ByteArray) = JSONObject(String(r)).getJSONArray("publicaciones").map { (it as JSONObject).getInt("seq") }

    /** La clave Ed25519 de una onion v3: los 32 primeros bytes de su base32. */
    private fun clave(onion: String): ByteArray {
        val out = ByteArrayOutputStream()
        // buf collects 5 bits per character; bits counts how many of them are still pending.
        var buf = 0L
        var bits = 0
        for (ch in onion.removeSuffix(".onion")) {
            buf = (buf shl 5) or "abcdefghijklmnopqrstuvwxyz234567".indexOf(ch).toLong()
            bits += 5
            // Once 8 or more bits are pending, the top 8 are written as a byte. After 'a' then
            // 'b', for instance, 10 bits are pending, so one byte goes out and 2 bits stay
            // pending.
            if (bits >= 8) { bits -= 8; out.write((buf shr bits).toInt() and 0xFF) }
        }
        // A v3 address has 56 characters, which decode to 35 bytes: the 32-byte key, a 2-byte
        // checksum and a version byte. Only the key is kept.
        return out.toByteArray().copyOf(32)
    }

    @Test
    fun `crear, publicar texto y foto, invitacion, y un sondeo con firmas de la onion que se cuenta`() {
        NodoPrueba.crear(File(t, "a")).use { a ->
            val id = a.crear()
            assertEquals(1, a.publicar(id, "hola"))
            // A blank 20×20 RGB PNG, enough for a photo post.
            val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(20, 20, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
            val foto = campos("canal_id" to id, "base64" to Base64.getEncoder().encodeToString(png), "pie" to "pie")
            assertEquals(2, a.ok("canal.publicar_foto", foto).getInt("seq"))
            val onion = a.canal(id).getString("onion")
            val inv = a.ok("canal.invitacion", campos("canal_id" to id))
            // The invitation is a prefix followed by base64url-encoded JSON.
            val j = JSONObject(String(Base64.getUrlDecoder().decode(inv.getString("texto").removePrefix(Canal.PREFIJO))))
            assertEquals(listOf(onion, id, "Noticias"), listOf(j["onion"], j["canal_id"], j["nombre"]))
            val r = sondear(onion, id, 0)
            val pubs = JSONObject(String(r)).getJSONArray("publicaciones").map { it as JSONObject }
            assertEquals(listOf("hola", "pie"), pubs.map { it["texto"] })
            for (p in pubs) {
                // For photo posts, f is the hex SHA-256 of the decoded photo; for text posts it is
                // empty. The signed text joins the fields with newlines in the order shown.
                val f = p.optString("foto").ifEmpty { null }?.let { CryptoPrimitives.hex(CryptoPrimitives.sha256(Base64.getDecoder().decode(it))) } ?: ""
                val firmado = "privchat-canal\n$id\n${p["seq"]}\n${p["fecha"]}\n$f\n${p["texto"]}".toByteArray()
                assertTrue(CryptoPrimitives.verificar(clave(onion), firmado, Base64.getDecoder().decode(p.getString("firma"))), "$p")
            }
            // Exactly one poll is counted, and the bytes served equal that response's length.
            assertEquals(listOf(1, r.size), a.canal(id).let { listOf(it["sondeos"], it["bytes_servidos"]) })
            // desde=1 returns only seq 2, so desde is exclusive.
            assertEquals(listOf(2), seqs(sondear(onion, id, 1)))
        }
    }

    @Test
    fun `recortar conserva los N ultimos y el seq sigue, una id desconocida es canal_desconocido`() {
        NodoPrueba.crear(File(t, "a")).use { a ->
            val id = a.crear()
            // Publishes seq 1 to 3; keeping 1 leaves only seq 3, and the next post gets 4, so seq
            // values are not reused.
            repeat(3) { a.publicar(id, "p$it") }
            a.ok("canal.recortar", campos("canal_id" to id, "conservar" to 1))
            assertEquals(listOf(3), seqs(sondear(a.canal(id).getString("onion"), id, 0)))
            assertEquals(4, a.publicar(id, "otra"))
            for (op in listOf("canal.publicar", "canal.recortar", "canal.invitacion", "canal.borrar")) {
                // One campos object carries every field any of these ops needs, so each op fails
                // only because of the id.
                assertEquals("canal_desconocido", a.api(op, campos("canal_id" to "ffff", "texto" to "x", "conservar" to 1))["error"], op)
            }
            // Polling the onion with an unknown id answers a JSON error rather than failing the
            // request.
            assertEquals("canal_desconocido", JSONObject(String(sondear(a.canal(id).getString("onion"), "ffff", 0)))["error"])
        }
    }

    @Test
    fun `publicaciones, contadores y onion sobreviven al reinicio, borrar retira la onion`() {
        val dir = File(t, "a")
        // The first lifetime creates, publishes and polls once, then use closes the node.
        val (id, onion) = NodoPrueba.crear(dir).use { a ->
            val id = a.crear()
            a.publicar(id, "hola")
            val onion = a.canal(id).getString("onion")
            sondear(onion, id, 0)
            id to onion
        }
        NodoPrueba(dir).use { a ->
            val c = a.canal(id)
            // The onion and both counters must come back after the reopen.
            assertEquals(listOf(onion, 1, 1), listOf(c["onion"], c["publicaciones"], c["sondeos"]))
            assertTrue(c.getLong("bytes_servidos") > 0)
            assertEquals(listOf(1), seqs(sondear(onion, id, 0)))
            a.ok("canal.borrar", campos("canal_id" to id))
            // After borrar the onion is withdrawn, so a poll fails with IOException.
            assertThrows<IOException> { sondear(onion, id, 0) }
            assertTrue(a.ok("canal.listar").getJSONArray("canales").isEmpty)
            assertFalse(File(dir, "canales/$id.semilla").exists())
        }
    }
}
