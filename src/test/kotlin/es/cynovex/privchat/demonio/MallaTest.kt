package es.cynovex.privchat.demonio

import es.cynovex.stubs.meshtastic.main as nodoMeshtastic
import java.io.ByteArrayInputStream
import java.io.File
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertArrayEquals
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MallaTest {
    @TempDir
    lateinit var t: File

    private fun puertoLibre() = ServerSocket(0).use { it.localPort }

    @Test
    fun `sin Tor comun un texto sale por radio y llega, uno largo espera en cola`() {
        val puerto = puertoLibre()
        thread(isDaemon = true) { nodoMeshtastic(arrayOf(puerto.toString())) }
        val a = File(t, "a")
        val b = File(t, "b")
        listOf(a, b).forEach { ServiciosBot.inicializar(it.apply { mkdirs() }, PASS.toCharArray(), 1024) }
        fun tor(n: String) = mapOf("PRIVCHAT_TOR_DIR" to File(t, n).path)
        var procesos = listOf(demonio(a, entorno = tor("tor")), demonio(b, entorno = tor("tor")))
        val pa = cliente(b, "contacto", "anadir", cli("--datos", a.path, "invitacion", "crear", "b").second.lines()[0], "A").getString("peer_id")
        val pb = cliente(b, "estado").getString("peer_id")
        procesos.forEach { it.destroy(); it.waitFor() }

        val malla = arrayOf("--sin-relleno", "--malla", "127.0.0.1:$puerto")
        procesos = listOf(demonio(a, *malla, entorno = tor("tor1")), demonio(b, *malla, entorno = tor("tor2")))
        Thread.sleep(1500)
        val id = cliente(a, "mensaje", "enviar", pb, "hola").getString("msg_id")
        assertEquals("por_radio", cliente(a, "mensaje", "estado", id).getString("estado"))
        assertTrue(esperar { cliente(a, "mensaje", "estado", id).getString("estado") == "entregado" }, "el acuse vuelve por radio")
        val contactos = cliente(b, "contacto", "listar").getJSONArray("contactos")
        assertEquals(1, (contactos[0] as JSONObject).also { assertEquals(pa, it.getString("peer_id")) }.getInt("sin_leer"))
        val largo = cliente(a, "mensaje", "enviar", pb, "x".repeat(2000)).getString("msg_id")
        assertEquals("en_cola", cliente(a, "mensaje", "estado", largo).getString("estado"))
        procesos.forEach { it.destroy(); it.waitFor() }
    }

    @Test
    fun `una malla inalcanzable no para el demonio y --malla sin valor sale con 2`() {
        NodoPrueba.crear(File(t, "a")).close()
        val p = demonio(File(t, "a"), "--malla", "127.0.0.1:${puertoLibre()}")
        assertTrue(cliente(File(t, "a"), "estado").getBoolean("ok"))
        p.destroy()
        assertEquals(2, cli("--malla").first)
    }

    @Test
    fun `una trama cortada no se entrega a medias`() {
        val trama = TramaMalla.codificar(byteArrayOf(1, 2, 3))
        assertArrayEquals(byteArrayOf(1, 2, 3), TramaMalla.leer(ByteArrayInputStream(byteArrayOf(7) + trama)))
        assertNull(TramaMalla.leer(ByteArrayInputStream(trama.copyOf(trama.size - 1))))
    }
}
