package es.cynovex.privchat.demonio

import es.cynovex.p2pmsg.transport.AnuncioBle
import java.io.File
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class BuzonTest {
    @TempDir
    lateinit var t: File

    private fun estado(n: NodoPrueba, id: String) = n.ok("mensaje.estado", JSONObject().put("msg_id", id)).getString("estado")

    private fun enviar(n: NodoPrueba, peer: String, texto: String) =
        n.ok("mensaje.enviar", JSONObject().put("peer_id", peer).put("texto", texto)).getString("msg_id")

    private fun anadir(n: NodoPrueba, texto: String) = n.ok("contacto.anadir", JSONObject().put("invitacion", texto)).getString("peer_id")

    @Test
    fun `el Buzon guarda para su dueno y del dueno y entrega al volver el destino`() {
        val b = NodoPrueba.crear(File(t, "b"), buzon = true)
        var o = NodoPrueba.crear(File(t, "o"))
        var c = NodoPrueba.crear(File(t, "c"))
        anadir(c, o.ok("invitacion.crear", JSONObject().put("etiqueta", "c")).getString("texto"))
        anadir(o, b.ok("buzon.invitacion").getString("texto"))
        assertEquals(o.peerId, b.ok("buzon.estado").getString("dueno"))
        assertEquals("interno", b.api("buzon.invitacion").getString("error"), "con dueño ya no invita")
        assertTrue(esperar { c.bot.engine.state.value.contacts.isNotEmpty() && c.bot.storage.todos("contactos").single().second.optString("buzon").isNotEmpty() })

        o.close()
        val deC = enviar(c, o.peerId, "para o")
        assertEquals("en_buzon", estado(c, deC))
        assertEquals(1, b.ok("buzon.estado").getInt("guardados_para_el_dueno"))
        o = NodoPrueba(File(t, "o"))
        assertTrue(esperar { estado(c, deC) == "entregado" })
        assertEquals(0, b.ok("buzon.estado").getInt("guardados_para_el_dueno"))

        c.close()
        val deO = enviar(o, c.peerId, "para c")
        assertEquals("en_buzon", estado(o, deO))
        assertEquals(1, b.ok("buzon.estado").getInt("guardados_del_dueno"))
        c = NodoPrueba(File(t, "c"))
        assertTrue(esperar { estado(o, deO) == "entregado" })
        assertEquals(1, c.bot.engine.state.value.messages(o.peerId).count { !it.outgoing })
        assertEquals("interno", c.api("buzon.estado").getString("error"), "sin --buzon")
        listOf(b, o, c).forEach(NodoPrueba::close)
    }

    @Test
    fun `un paquete guardado cruza por Bluetooth entre dos Buzones sin Tor comun`() {
        fun d(n: String) = File(t, n)
        val comun = mapOf("PRIVCHAT_TOR_DIR" to File(t, "tor").path)
        fun arrancarTodos(tor1: Map<String, String>, tor2: Map<String, String>, vararg extra: String) =
            listOf(demonio(d("b1"), "--buzon", *extra, entorno = tor1), demonio(d("o1"), entorno = tor1),
                demonio(d("b2"), "--buzon", *extra, entorno = tor2), demonio(d("o2"), entorno = tor2))
        listOf("b1", "o1", "b2", "o2").forEach { ServiciosBot.inicializar(d(it).apply { mkdirs() }, PASS.toCharArray(), 1024) }
        var procesos = arrancarTodos(comun, comun)
        cliente(d("o1"), "contacto", "anadir", cli("--datos", d("b1").path, "buzon", "invitar").second.lines()[0], "B1")
        cliente(d("o2"), "contacto", "anadir", cli("--datos", d("b2").path, "buzon", "invitar").second.lines()[0], "B2")
        val o1 = cliente(d("o2"), "contacto", "anadir", cli("--datos", d("o1").path, "invitacion", "crear", "x").second.lines()[0], "O1").getString("peer_id")
        val o2 = cliente(d("o2"), "estado").getString("peer_id")
        procesos.forEach { it.destroy(); it.waitFor() }

        val ble = mapOf("PRIVCHAT_BLE_DIR" to File(t, "ble").path)
        procesos = arrancarTodos(ble + ("PRIVCHAT_TOR_DIR" to File(t, "tor1").path), ble + ("PRIVCHAT_TOR_DIR" to File(t, "tor2").path), "--bluetooth")
        val id = cliente(d("o1"), "mensaje", "enviar", o2, "por bluetooth").getString("msg_id")
        assertTrue(esperar(40_000) { cliente(d("o1"), "mensaje", "estado", id).getString("estado") == "entregado" })
        assertEquals(1, cliente(d("o2"), "contacto", "listar").getJSONArray("contactos").map { it as JSONObject }.single { it.getString("peer_id") == o1 }.getInt("sin_leer"))
        procesos.forEach { it.destroy(); it.waitFor() }
    }

    @Test
    fun `anuncios e insignias`() {
        val sello = Buzon.sello("peer", 20_000)
        val datos = AnuncioBle.datosFabricante(0x81, sello)
        assertEquals(0x81, AnuncioBle.deDatosFabricante(datos)!!.first)
        assertArrayEquals(sello, AnuncioBle.deDatosFabricante(datos)!!.second)
        assertNull(AnuncioBle.deDatosFabricante(datos.copyOf(5)))
        val uuid = "50430081" + sello.joinToString("") { "%02x".format(it) } + "00000000"
        assertArrayEquals(sello, AnuncioBle.deUuids(listOf("0000180f-0000-1000-8000-00805f9b34fb", uuid.chunked(8).joinToString("-")))!!.second)
        assertFalse(sello.contentEquals(Buzon.sello("peer", 20_001)), "la insignia rota cada día")
        assertFalse(sello.contentEquals(Buzon.sello("otro", 20_000)))
    }
}
