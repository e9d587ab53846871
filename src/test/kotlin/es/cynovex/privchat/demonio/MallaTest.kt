/*
 * Runs two bots as separate daemons through the launcher, next to a radio node on a free loopback
 * port, and checks that text crosses by radio when Tor cannot join the bots. `contactos` prepares
 * both data directories, starts the radio node, pairs the bots over a shared Tor directory and
 * then stops them. Each test restarts the bots with its own Tor directories and the mesh flags.
 * `pararDemonios` kills every process that `demonio` started after each test. Radio readiness is
 * read from each daemon's log, which only gets the line with `--verboso`.
 */
package es.cynovex.privchat.demonio

import es.cynovex.stubs.meshtastic.main as nodoMeshtastic
import java.io.File
import java.net.ServerSocket
import kotlin.concurrent.thread
import org.json.JSONObject
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class MallaTest {
    @TempDir
    lateinit var t: File
    private val a by lazy { File(t, "a") }
    private val b by lazy { File(t, "b") }
    /**
     * A free port is found by opening and closing a socket; the radio node later binds it and
     * every `--malla` argument points at it.
     */
    private val puerto = ServerSocket(0).use { it.localPort }
    private val malla = arrayOf("--sin-relleno", "--verboso", "--malla", "127.0.0.1:$puerto")

    @AfterEach
    fun pararTodos() = pararDemonios()

    /**
     * Each Tor name becomes a directory under `t` passed as PRIVCHAT_TOR_DIR; daemons given the
     * same name can reach each other's onions, different names cannot.
     */
    private fun run(dir: File, tor: String, vararg args: String) = demonio(dir, *args, entorno = mapOf("PRIVCHAT_TOR_DIR" to File(t, tor).path))

    private fun parar(p: Process) {
        p.destroy()
        p.waitFor()
    }

    /** Espera a que el demonio de [dir] enlace su radio (lo dice su registro con --verboso). */
    private fun radioEnlazada(dir: File) = assertTrue(esperar(30_000) { "Enlazada la radio" in File(t, "${dir.name}.log").readText() })

    private fun estado(id: String) = cliente(a, "mensaje", "estado", id).getString("estado")

    /**
     * Reads `b`'s first contact, which is `a` because `contactos` adds only that one, and returns
     * how many of its messages are unread.
     */
    private fun sinLeerDeA(): Int = (cliente(b, "contacto", "listar").getJSONArray("contactos")[0] as JSONObject).getInt("sin_leer")

    /** Arranca la radio y hace contactos a `a` y `b` por un Tor común; los deja parados. Devuelve el peer de `b`. */
    private fun contactos(): String {
        // The radio node loops on accept forever, so it runs in a daemon thread that ends with the
        // JVM.
        thread(isDaemon = true) { nodoMeshtastic(arrayOf(puerto.toString())) }
        listOf(a, b).forEach { ServiciosBot.inicializar(it.apply { mkdirs() }, PASS.toCharArray(), 1024) }
        val ps = listOf(run(a, "tor"), run(b, "tor"))
        // The invitation is the first output line of an offline `invitacion crear` run on `a`'s
        // directory; `b` adds it as "A" while both share the "tor" directory.
        cliente(b, "contacto", "anadir", cli("--datos", a.path, "invitacion", "crear", "b").second.lines()[0], "A")
        // The peer id is read while `b` still runs, and only then are both daemons stopped.
        return cliente(b, "estado").getString("peer_id").also { ps.forEach(::parar) }
    }

    @Test
    fun `sin Tor comun un texto sale por radio y llega, uno largo espera en cola`() {
        val pb = contactos()
        // "tor1" and "tor2" are separate Tor networks, so the radio is the only path between the
        // bots.
        run(a, "tor1", *malla)
        run(b, "tor2", *malla)
        listOf(a, b).forEach(::radioEnlazada)
        val id = cliente(a, "mensaje", "enviar", pb, "hola").getString("msg_id")
        assertTrue(esperar { estado(id) == "entregado" }, "sale por radio y el acuse vuelve por radio")
        assertEquals(1, sinLeerDeA())
        // A 2000-character text is expected to stay `en_cola` rather than go out by radio.
        val largo = cliente(a, "mensaje", "enviar", pb, "x".repeat(2000)).getString("msg_id")
        assertEquals("en_cola", estado(largo))
    }

    @Test
    fun `un texto por radio a un contacto ausente llega por Tor cuando vuelve`() {
        val pb = contactos()
        // `b` is not running, so the radio send gets no acknowledgement and the message stays
        // `por_radio` until `b` returns on the shared "tor" directory.
        run(a, "tor", *malla)
        val id = cliente(a, "mensaje", "enviar", pb, "hola").getString("msg_id")
        assertTrue(esperar(30_000) { estado(id) == "por_radio" })
        run(b, "tor", *malla)
        assertTrue(esperar { estado(id) == "entregado" })
        assertEquals(1, sinLeerDeA())
    }

    @Test
    fun `una malla inalcanzable no para el demonio y --malla sin valor sale con 2`() {
        // Creating and closing a node only initializes `a`'s directory. No radio node is started
        // here, so the `--malla` port has nothing listening.
        NodoPrueba.crear(a).close()
        run(a, "tor", "--malla", "127.0.0.1:$puerto")
        assertTrue(cliente(a, "estado").getBoolean("ok"))
        // `--malla` with no value must end the launcher with exit code 2.
        assertEquals(2, cli("--malla").first)
    }
}
