/*
 * Runs launcher jobs that need no daemon (help, init, passphrase change, backup, restore and
 * destroy) and opens the sealed store directly with `SelladoPassphrase` to check which passphrase
 * it accepts. Every `init` passes `--memoria-kib 1024`. `falla` expects exit code 2 and a given
 * text in the combined output. Passphrases reach the launcher either through a credential file or
 * through standard input.
 */
package es.cynovex.privchat.demonio

import es.cynovex.p2pmsg.storage.SelladoPassphrase
import java.io.File
import java.util.zip.ZipFile
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/** The jobs without a daemon, through the launcher, and the seal's fault paths. */
class OfflineTest {
    @TempDir lateinit var t: File

    /**
     * Each credential gets its own temporary file under `t`, so a wrong one and a right one can be
     * used in the same test.
     */
    private fun cred(p: String) = File.createTempFile("cred", "", t).apply { writeText(p) }

    private fun init(d: File, vararg a: String, entrada: String? = null) =
        cli("--datos", d.path, "init", "--memoria-kib", "1024", *a, entrada = entrada)

    private fun falla(r: Pair<Int, String>, msg: String) {
        assertEquals(2, r.first, r.second)
        assertTrue(msg in r.second, r.second)
    }

    /**
     * Opening throws `PassphraseIncorrecta` when the passphrase does not match.
     */
    private fun abre(d: File, p: String) = SelladoPassphrase.abrir(d, p.toCharArray())

    @Test
    fun ayuda() {
        // Both `--help` and no arguments at all must print the usage text and exit with 0.
        for (a in listOf(arrayOf("--help"), arrayOf())) {
            val (c, s) = cli(*a)
            assertEquals(0, c)
            assertTrue("Uso: privchat-bot" in s && "destruir --si" in s, s)
        }
    }

    @Test
    fun `init por credencial, generada y entrada, corta y segunda rechazadas`() {
        val a = File(t, "a")
        assertTrue("peer_id:" in init(a, "--credencial", cred(PASS).path).also { assertEquals(0, it.first) }.second)
        abre(a, PASS)
        // A second `init` on a directory that already holds a bot is rejected.
        falla(init(a, entrada = PASS + "\n"), "ya hay un bot")
        val b = File(t, "b")
        // "corta" is too short; the failure mentions the minimum of 20 and leaves no seal behind.
        falla(init(b, entrada = "corta\n"), "al menos 20")
        assertTrue(!SelladoPassphrase.existe(b))
        assertEquals(0, init(b, entrada = PASS + "\n").first)
        abre(b, PASS)
        val c = File(t, "c")
        // The generated passphrase is printed between whitespace as six groups of four characters
        // from a–z and 2–9, joined by dashes.
        val g = Regex("""\s([a-z2-9]{4}(-[a-z2-9]{4}){5})\s""").find(init(c, "--passphrase-generada").second)!!
        abre(c, g.groupValues[1])
    }

    @Test
    fun `passphrase cambiar - la actual equivocada no toca nada, la buena re-sella`() {
        val d = File(t, "d")
        init(d, "--credencial", cred(PASS).path)
        val nueva = "otra passphrase distinta y larga"
        // A wrong current passphrase exits with 2, and the store still opens with the old one.
        falla(cli("--datos", d.path, "--credencial", cred("no es la del bot").path, "passphrase", "cambiar", entrada = nueva + "\n"), "passphrase incorrecta")
        abre(d, PASS)
        assertEquals(0, cli("--datos", d.path, "--credencial", cred(PASS).path, "passphrase", "cambiar", entrada = nueva + "\n").first)
        // After a successful change, the old passphrase is rejected and the new one opens the
        // store.
        assertThrows<SelladoPassphrase.PassphraseIncorrecta> { abre(d, PASS) }
        abre(d, nueva)
    }

    @Test
    fun `copia, restaurar con la misma identidad, destruir`() {
        val (d, r, zip) = listOf("d", "r", "c.zip").map { File(t, it) }
        val peer = Regex("peer_id: (\\w+)").find(init(d, "--credencial", cred(PASS).path).second)!!.groupValues[1]
        assertEquals(0, cli("--datos", d.path, "copia-seguridad", zip.path).first)
        // The backup zip must contain `sello`, `identidad` and `privchat.db`.
        ZipFile(zip).use { z -> listOf("sello", "identidad", "privchat.db").forEach { assertTrue(z.getEntry(it) != null, it) } }
        assertEquals(0, cli("--datos", r.path, "restaurar", zip.path).first)
        // The restored directory opens as the same peer.
        NodoPrueba(r).use { assertEquals(peer, it.peerId) }
        // Restoring into `d`, which already holds a bot, fails with "vacio" in the output.
        falla(cli("--datos", d.path, "restaurar", zip.path), "vacio")
        assertEquals(0, cli("--datos", d.path, "destruir", "--si").first)
        // `destruir --si` leaves no files anywhere under `d`.
        assertTrue(d.walk().none { it.isFile })
    }
}
