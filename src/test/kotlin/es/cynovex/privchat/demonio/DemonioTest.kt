/*
 * Runs the privchat-bot launcher as a separate process and talks to it as a client would. Each
 * test first initialises directory d in-process. c runs CLI commands against d with the shared Tor
 * directory, and run starts the long-lived daemon and waits for its socket. The tests cover the
 * Unix socket protocol, removing the socket on termination, the TCP API with a token, socket
 * permissions, the exit codes for refused starts and migrating a raw-key base to the derived key.
 */
package es.cynovex.privchat.demonio

import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import es.cynovex.p2pmsg.storage.AlmacenJdbc
import es.cynovex.p2pmsg.storage.ContentVault
import es.cynovex.p2pmsg.storage.DatabaseKey
import es.cynovex.p2pmsg.storage.SelladoPassphrase
import java.io.File
import java.net.ServerSocket
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.Channels
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.attribute.PosixFileAttributes
import java.nio.file.attribute.PosixFilePermissions
import org.json.JSONObject
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.Timeout
import org.junit.jupiter.api.io.TempDir

/** `run` through the launcher: its API, its refusals and the base's migration. */
@Timeout(value = 120, threadMode = Timeout.ThreadMode.SEPARATE_THREAD)
class DemonioTest {
    @TempDir lateinit var t: File
    /**
     * lazy because t is injected only after the instance is built.
     */
    private val d by lazy { File(t, "d") }
    /**
     * The launcher reads the passphrase from this file.
     */
    private val cred by lazy { File(t, "cred").apply { writeText(PASS) } }
    private val tor by lazy { mapOf("PRIVCHAT_TOR_DIR" to File(t, "tor").path) }
    private lateinit var id: String

    @BeforeEach
    fun crear() {
        id = ServiciosBot.inicializar(d.apply { mkdirs() }, PASS.toCharArray(), 1024).peerId
    }

    private fun c(vararg a: String) = cli("--datos", d.path, *a, entorno = tor)

    /**
     * Skips anything the CLI prints before the first '{'.
     */
    private fun json(s: String) = JSONObject(s.substring(s.indexOf('{')))

    /**
     * Recomputes the content key with the same label ServiciosBot uses, so the tests can unwrap
     * and rewrap files in d.
     */
    private fun ck() = CryptoPrimitives.hkdf(SelladoPassphrase.abrir(d, PASS.toCharArray()), "contenido")

    /** `run` in the background, as a service runs it; returns once [sock] is there. */
    private fun run(vararg a: String, sock: File = File(d, "api.sock")): Process {
        val log = File(t, "run.log")
        // "run" goes last, after all options; output goes to a log shown if startup fails.
        val p = ProcessBuilder(listOf(File("privchat-bot").absolutePath, "--datos", d.path, "--credencial", cred.path, *a, "run"))
            .redirectErrorStream(true).redirectOutput(log).apply { environment().putAll(tor) }.start()
        // Stops waiting when the socket appears or the process exits, so a failed start does not
        // wait for the whole timeout.
        esperar { sock.exists() || !p.isAlive }
        assertTrue(p.isAlive && sock.exists()) { log.readText() }
        return p
    }

    @Test
    fun `run publica la onion y sirve estado por el socket, op desconocida, peticion sin salto final, SIGTERM quita el socket`() {
        val p = run()
        try {
            // first is the exit code and second the printed output.
            val e = c("estado").let { assertEquals(0, it.first, it.second); json(it.second) }
            assertEquals(id, e.getString("peer_id"))
            assertEquals("en_linea", e.getString("tor"))
            assertEquals(Cli.VERSION, e.getString("version"))
            // The Tor directory holds a file named after the published onion.
            assertTrue(File(t, "tor/" + e.getString("onion")).isFile)
            assertEquals("op_desconocida", json(c("api", "op_que_no_existe").second).getString("error"))
            SocketChannel.open(UnixDomainSocketAddress.of(File(d, "api.sock").toPath())).use { s ->
                s.write(ByteBuffer.wrap("""{"op":"estado"}""".toByteArray()))
                // Closes the write side without sending a final newline; the daemon must still
                // answer once and then close, so the second readLine returns null.
                s.shutdownOutput()
                val r = Channels.newInputStream(s).bufferedReader()
                assertEquals(id, JSONObject(r.readLine()).getString("peer_id"))
                assertEquals(null, r.readLine(), "una ultima linea sin \\n se responde una sola vez")
            }
        } finally {
            p.destroy()
            p.waitFor()
        }
        // destroy sends SIGTERM, and the daemon must remove its socket before exiting.
        assertTrue(!File(d, "api.sock").exists())
    }

    @Test
    fun `--api-tcp con token, --socket en otra parte y --api-grupo existente`() {
        // Binds port 0 to get a free port number, then closes the socket so the daemon can use
        // that port.
        val port = ServerSocket(0).use { it.localPort }
        val sock = File(t, "s/api.sock").apply { parentFile.mkdirs() }
        // Uses the temp directory's group, so the group is sure to exist.
        val grupo = Files.readAttributes(t.toPath(), PosixFileAttributes::class.java).group().name
        val p = run("--api-tcp", "$port", "--socket", sock.path, "--api-grupo", grupo, sock = sock)
        try {
            assertEquals(id, json(c("--socket", sock.path, "estado").second).getString("peer_id"))
            assertEquals(id, json(c("--api-tcp", "$port", "estado").second).getString("peer_id"))
            // Owner and group can read and write the socket, and others have no access.
            assertEquals("rw-rw----", PosixFilePermissions.toString(Files.getPosixFilePermissions(sock.toPath())))
            // After api.token is overwritten, a TCP request from the CLI must fail with a non-zero
            // exit and no peer id in its output.
            File(d, "api.token").writeText("f".repeat(64))
            c("--api-tcp", "$port", "estado").let { assertTrue(it.first != 0 && id !in it.second, it.second) }
        } finally {
            p.destroy()
            p.waitFor()
        }
    }

    @Test
    fun `run no arranca - grupo desconocido, otra passphrase (2), identidad 1_x (3)`() {
        // Exit code 2 and a message naming the missing group.
        c("--credencial", cred.path, "--api-grupo", "grupo-que-no-existe", "run").let {
            assertEquals(2, it.first)
            assertTrue("no existe" in it.second, it.second)
        }
        // A wrong passphrase also exits with 2.
        c("--credencial", File(t, "otra").apply { writeText("no es la passphrase del bot") }.path, "run").let {
            assertEquals(2, it.first)
            assertTrue("passphrase incorrecta" in it.second, it.second)
        }
        val f = File(d, "identidad")
        // Sets the identity's "version" field to 1 and rewraps it under the same key; the launcher
        // must then exit with 3.
        val j = JSONObject(String(ContentVault.unwrap(ck(), f.readBytes()))).put("version", 1)
        f.writeBytes(ContentVault.wrap(ck(), j.toString().toByteArray()))
        assertEquals(3, c("--credencial", cred.path, "run").first)
    }

    @Test
    fun `una base con clave cruda se recifra al arrancar y despues abre solo con la derivada`() {
        // The same derivation as ServiciosBot's base key: HKDF of the content key with label
        // "base", in hex.
        val derivada = CryptoPrimitives.hex(CryptoPrimitives.hkdf(ck(), "base")).toCharArray()
        val db = File(d, "privchat.db").path
        // Re-encrypts the base under a raw key and writes that key, with a trailing newline, to
        // the file DatabaseKey reads.
        AlmacenJdbc.abrir(db, derivada).apply { recifrar("clave cruda de la 1.9".toCharArray()); cerrar() }
        val cruda = File(d, DatabaseKey.FICHERO_CRUDA).apply { writeText("clave cruda de la 1.9\n") }
        // Opening a node runs the migration; afterwards the raw key file must be gone and the
        // derived key must open the base.
        NodoPrueba(d).close()
        assertTrue(!cruda.exists())
        AlmacenJdbc.abrir(db, derivada).cerrar()
    }
}
