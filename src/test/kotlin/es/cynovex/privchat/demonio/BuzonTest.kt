/*
 * Drives the mailbox (Buzón) and Bluetooth paths end to end. In-process nodes come from
 * NodoPrueba, are recorded in abiertos and are closed in reverse order after each test, together
 * with any daemons. Messages sent while their recipient is closed must show "en_buzon" and become
 * "entregado" once it is reopened. The Bluetooth tests check that toggling the medium leaves one
 * thread of each kind, and that a stored packet crosses between two daemon mailboxes that share
 * only a BLE directory.
 */
package es.cynovex.privchat.demonio

import java.io.File
import org.json.JSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class BuzonTest {
    @TempDir
    lateinit var t: File
    private val abiertos = mutableListOf<NodoPrueba>()

    @AfterEach
    fun pararTodos() {
        // runCatching lets one failing close still leave the later nodes and the daemons stopped.
        abiertos.reversed().forEach { runCatching { it.close() } }
        pararDemonios()
    }

    private fun nodo(n: String, buzon: Boolean = false) = NodoPrueba.crear(File(t, n), buzon).also(abiertos::add)

    /**
     * Reopens an existing directory rather than creating one, so identity, contacts and mailbox
     * link are kept.
     */
    private fun volver(n: String) = NodoPrueba(File(t, n)).also(abiertos::add)

    private fun estado(n: NodoPrueba, id: String) = n.ok("mensaje.estado", JSONObject().put("msg_id", id)).getString("estado")

    private fun enviar(n: NodoPrueba, peer: String, texto: String) =
        n.ok("mensaje.enviar", JSONObject().put("peer_id", peer).put("texto", texto)).getString("msg_id")

    private fun anadir(n: NodoPrueba, texto: String) = n.ok("contacto.anadir", JSONObject().put("invitacion", texto)).getString("peer_id")

    @Test
    fun `el Buzon guarda para su dueno y del dueno y entrega al volver el destino`() {
        val b = nodo("b", buzon = true)
        var o = nodo("o")
        var c = nodo("c")
        anadir(c, o.ok("invitacion.crear", JSONObject().put("etiqueta", "c")).getString("texto"))
        // Adding the mailbox's invitation makes o its owner; after that, buzon.invitacion answers
        // the error "interno".
        anadir(o, b.ok("buzon.invitacion").getString("texto"))
        assertEquals(o.peerId, b.ok("buzon.estado").getString("dueno"))
        assertEquals("interno", b.api("buzon.invitacion").getString("error"), "con dueño ya no invita")
        // Waits until c stores a mailbox for o, since c's message only goes to the mailbox once c
        // knows where it is.
        assertTrue(esperar { c.bot.engine.state.value.contacts.isNotEmpty() && c.bot.storage.todos("contactos").single().second.optString("buzon").isNotEmpty() })

        o.close()
        val deC = enviar(c, o.peerId, "para o")
        assertEquals("en_buzon", estado(c, deC))
        // One message is held for the owner; it must drop to 0 once the reopened o has taken it.
        assertEquals(1, b.ok("buzon.estado").getInt("guardados_para_el_dueno"))
        o = volver("o")
        assertTrue(esperar { estado(c, deC) == "entregado" })
        assertEquals(0, b.ok("buzon.estado").getInt("guardados_para_el_dueno"))

        // Reverse direction: the owner's outgoing message to a closed contact is counted in
        // guardados_del_dueno.
        c.close()
        val deO = enviar(o, c.peerId, "para c")
        assertEquals("en_buzon", estado(o, deO))
        assertEquals(1, b.ok("buzon.estado").getInt("guardados_del_dueno"))
        c = volver("c")
        assertTrue(esperar { estado(o, deO) == "entregado" })
        assertEquals(1, c.bot.engine.state.value.messages(o.peerId).count { !it.outgoing })
        // c was created without a mailbox, so buzon.estado answers "interno".
        assertEquals("interno", c.api("buzon.estado").getString("error"), "sin --buzon")
    }

    @Test
    fun `una invitacion de Buzon sobrante no cambia de dueno`() {
        val b = nodo("b", buzon = true)
        // The first invitation is left unused; the second one fixes the owner, so the leftover one
        // must be refused as "ya_usada".
        val sobrante = b.ok("buzon.invitacion").getString("texto")
        anadir(nodo("o"), b.ok("buzon.invitacion").getString("texto"))
        val dueno = b.ok("buzon.estado").getString("dueno")
        val r = nodo("x").api("contacto.anadir", JSONObject().put("invitacion", sobrante))
        assertEquals("ya_usada", r.optString("detalle"), "$r")
        assertEquals(dueno, b.ok("buzon.estado").getString("dueno"))
    }

    @Test
    fun `el Bluetooth desactivado y activado enseguida deja un solo hilo de escucha y uno de anuncio`() {
        val medio = MedioBleLinux()
        // Counts live threads with this exact name.
        fun hilos(nombre: String) = Thread.getAllStackTraces().keys.count { it.name == nombre && it.isAlive }
        try {
            // Activating, deactivating and reactivating at once must not leave a thread from the
            // first activation alive.
            medio.activar({ emptyList() }, { _, _ -> }, { it.cerrar() })
            medio.desactivar()
            medio.activar({ emptyList() }, { _, _ -> }, { it.cerrar() })
            assertTrue(esperar { hilos("cerca-ble-servidor") == 1 && hilos("cerca-ble-anuncio") == 1 })
        } finally {
            medio.desactivar()
        }
    }

    @Test
    fun `un paquete guardado cruza por Bluetooth entre dos Buzones sin Tor comun`() {
        fun d(n: String) = File(t, n)
        val comun = mapOf("PRIVCHAT_TOR_DIR" to File(t, "tor").path)
        fun arrancarTodos(tor1: Map<String, String>, tor2: Map<String, String>, vararg extra: String) =
            listOf(demonio(d("b1"), "--buzon", *extra, entorno = tor1), demonio(d("o1"), entorno = tor1),
                demonio(d("b2"), "--buzon", *extra, entorno = tor2), demonio(d("o2"), entorno = tor2))
        // All four directories are initialised in-process before any daemon starts on them.
        listOf("b1", "o1", "b2", "o2").forEach { ServiciosBot.inicializar(d(it).apply { mkdirs() }, PASS.toCharArray(), 1024) }
        // In the first phase all daemons share one Tor directory so invitations can be exchanged;
        // the daemons are then killed so the second phase can reuse the same data.
        val primeros = arrancarTodos(comun, comun)
        // The first line of the CLI's output is the invitation text.
        cliente(d("o1"), "contacto", "anadir", cli("--datos", d("b1").path, "buzon", "invitar").second.lines()[0], "B1")
        cliente(d("o2"), "contacto", "anadir", cli("--datos", d("b2").path, "buzon", "invitar").second.lines()[0], "B2")
        val o1 = cliente(d("o2"), "contacto", "anadir", cli("--datos", d("o1").path, "invitacion", "crear", "x").second.lines()[0], "O1").getString("peer_id")
        val o2 = cliente(d("o2"), "estado").getString("peer_id")
        primeros.forEach { it.destroy(); it.waitFor() }

        val ble = mapOf("PRIVCHAT_BLE_DIR" to File(t, "ble").path)
        // Each pair now has its own Tor directory, and only the shared BLE directory connects
        // them.
        arrancarTodos(ble + ("PRIVCHAT_TOR_DIR" to File(t, "tor1").path), ble + ("PRIVCHAT_TOR_DIR" to File(t, "tor2").path), "--bluetooth")
        val id = cliente(d("o1"), "mensaje", "enviar", o2, "por bluetooth").getString("msg_id")
        // 40 s, because delivery has to pass through both mailboxes over Bluetooth; o2 must then
        // show exactly one unread message from o1.
        assertTrue(esperar(40_000) { cliente(d("o1"), "mensaje", "estado", id).getString("estado") == "entregado" })
        assertEquals(1, cliente(d("o2"), "contacto", "listar").getJSONArray("contactos").map { it as JSONObject }.single { it.getString("peer_id") == o1 }.getInt("sin_leer"))
    }
}
