/*
 * Tests contact invitations and key verification through the node API. Single-use invitations are
 * tried by text and by QR, and a third party using the same one is refused. Each refusal reason is
 * produced deliberately, including a tampered field and an invitation that points at the node
 * itself. A public invitation is limited by max-contactos, and renames, deletions and the public
 * flag must survive a restart. Verification codes are compared, and the one read from a peer's QR
 * marks that contact verified.
 */
package es.cynovex.privchat.demonio

import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import es.cynovex.p2pmsg.protocol.Invitation
import java.io.File
import java.util.Base64
import javax.imageio.ImageIO
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir

@Timeout(120)
class ContactosTest {
    @TempDir lateinit var t: File

    private fun nodo(n: String, max: Int = 1000) = NodoPrueba.crear(File(t, n), maxContactos = max)
    private fun contactos(n: NodoPrueba) = n.ok("contacto.listar").getJSONArray("contactos").map { it as JSONObject }
    private fun invitar(n: NodoPrueba, vararg c: Pair<String, Any?>) = n.ok("invitacion.crear", campos("etiqueta" to "amigo", *c))
    /**
     * Uses api rather than ok, so refusals come back as JSON for motivo to inspect.
     */
    private fun anadir(n: NodoPrueba, texto: String) = n.api("contacto.anadir", campos("invitacion" to texto, "nombre" to "A"))
    private fun motivo(n: NodoPrueba, texto: String) =
        anadir(n, texto).let { assertEquals("invitacion_invalida", it.optString("error"), "$it"); it.getString("detalle") }

    private fun qr(b64: String): String {
        // The base64 holds a PNG; its pixels become a luminance source for the QR reader.
        val i = ImageIO.read(Base64.getDecoder().decode(b64).inputStream())
        val px = i.getRGB(0, 0, i.width, i.height, null, 0, i.width)
        val bits = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(i.width, i.height, px)))
        // The PNG holds the code alone; a general scan misreads about one random code in 150.
        return QRCodeReader().decode(bits, mapOf(DecodeHintType.PURE_BARCODE to true)).text
    }

    @Test
    fun `invitacion de un uso por texto, ya_usada para un tercero, y por QR compacto`() {
        nodo("a").use { a -> nodo("b").use { b -> nodo("c").use { c ->
            val inv = invitar(a)
            assertEquals(a.peerId, anadir(b, inv.getString("texto")).getString("peer_id"))
            assertEquals(listOf(a.peerId), contactos(b).map { it["peer_id"] })
            val cb = contactos(a).single()
            // On A's side the new contact takes the invitation's label as its name and records
            // which invitation it came through.
            assertEquals(listOf(b.peerId, "amigo", inv["invite_id"]), listOf(cb["peer_id"], cb["nombre"], cb["via_invitacion"]))
            val i = a.ok("invitacion.listar").getJSONArray("invitaciones").getJSONObject(0)
            // A single-use invitation records one use and who used it.
            assertEquals(listOf(1, b.peerId), listOf(i["usos"], i["usada_por"]))
            assertEquals("ya_usada", motivo(c, inv.getString("texto")))
            // El QR solo lleva onion e id: el texto se pide a la onion de A.
            anadir(c, qr(invitar(a, "etiqueta" to "otro", "qr" to true).getString("qr_png"))).let { assertTrue(it.getBoolean("ok"), "$it") }
            assertEquals(setOf("amigo", "otro"), contactos(a).map { it["nombre"] }.toSet())
        } } }
    }

    @Test
    fun `revocada, malformada, firma_invalida, caducada y propia`() {
        nodo("a").use { a -> nodo("b").use { b ->
            val texto = invitar(a).getString("texto")
            a.ok("invitacion.revocar", campos("invite_id" to ServiciosBot.inviteIdDe(texto)))
            assertEquals("revocada", motivo(b, texto))
            assertEquals("malformada", motivo(b, "privchat-inv:no%es%esto"))
            // Changes invite_id to "00" and re-encodes it while keeping the old signature, which
            // must then fail.
            val j = JSONObject(String(Base64.getUrlDecoder().decode(texto.removePrefix(Invitation.PREFIJO)))).put("invite_id", "00")
            assertEquals("firma_invalida", motivo(b, Invitation.PREFIJO + Base64.getUrlEncoder().encodeToString(j.toString().toByteArray())))
            // Built directly with Invitation.firmar and a random key; the node must report it as
            // caducada.
            val vieja = Invitation.firmar(CryptoPrimitives.randomBytes(32), ByteArray(32), "p", ByteArray(32), null, "x.onion", "i", 1, false)
            assertEquals("caducada", motivo(b, vieja.encode()))
            assertEquals("propia", motivo(a, invitar(a).getString("texto")))
            // None of the refusals may have added a contact on either side.
            assertTrue(contactos(a).isEmpty() && contactos(b).isEmpty())
        } }
    }

    @Test
    fun `publica admite hasta max-contactos, renombrar, borrar y la marca sobreviven al reinicio`() {
        val a = nodo("a", max = 2)
        val texto = invitar(a, "publica" to true).getString("texto")
        // A public invitation carries no single-use marker.
        assertNull(Invitation.decode(texto).unUso)
        nodo("b").use { b -> nodo("c").use { c -> nodo("d").use { d ->
            anadir(b, texto); anadir(c, texto)
            // With max 2, a third peer is refused as sin_plazas.
            assertEquals("sin_plazas", motivo(d, texto))
            assertEquals(setOf(b.peerId, c.peerId), contactos(a).map { it["peer_id"] }.toSet())
            a.ok("contacto.renombrar", campos("peer_id" to b.peerId, "nombre" to "Bea"))
            a.ok("contacto.borrar", campos("peer_id" to c.peerId))
            a.close()
            // Reopened with the same limit; the deleted contact stays gone, while the invitation
            // still shows 2 uses and the public flag.
            NodoPrueba(File(t, "a"), maxContactos = 2).use { a2 ->
                assertEquals(listOf(b.peerId to "Bea"), contactos(a2).map { it["peer_id"] to it["nombre"] })
                val i = a2.ok("invitacion.listar").getJSONArray("invitaciones").getJSONObject(0)
                assertEquals(listOf(2, true), listOf(i["usos"], i["publica"]))
            }
        } } }
    }

    @Test
    fun `verificacion codigo_invalido, es_el_tuyo, no_coincide y coincide por el QR`() {
        nodo("a").use { a -> nodo("b").use { b ->
            emparejar(a, b)
            fun comprobar(codigo: String) = a.ok("verificacion.comprobar", campos("peer_id" to b.peerId, "codigo" to codigo)).getString("resultado")
            // Malformed input, A's own code and 64 hex characters that do not match are each
            // reported differently.
            assertEquals("codigo_invalido", comprobar("1234 abcd"))
            assertEquals("es_el_tuyo", comprobar(a.ok("verificacion.codigo").getString("texto")))
            assertEquals("no_coincide", comprobar("ab".repeat(32)))
            // A mismatch does not mark the contact verified.
            assertFalse(contactos(a).single().getBoolean("verificado"))
            // B's code read from its QR matches and sets verificado.
            assertEquals("coincide", comprobar(qr(b.ok("verificacion.codigo").getString("qr_png"))))
            assertTrue(contactos(a).single().getBoolean("verificado"))
        } }
    }
}
