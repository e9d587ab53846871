package es.cynovex.privchat.demonio

import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import java.io.File

/**
 * La passphrase del demonio. Se busca en este orden:
 *   1. el fichero de credencial indicado;
 *   2. `$CREDENTIALS_DIRECTORY/passphrase`;
 *   3. la consola, o en su defecto una línea de la entrada estándar.
 */
object Passphrase {
    fun obtener(
        credencial: File?,
        aviso: String = "Passphrase del bot: ",
    ): CharArray {
        // An explicit file takes precedence. If it is missing or empty, this throws instead of
        // falling back.
        if (credencial != null) return leerFichero(credencial)
        System.getenv("CREDENTIALS_DIRECTORY")?.let { dir ->
            File(dir, "passphrase").takeIf { it.isFile }?.let { return leerFichero(it) }
        }
        val consola = System.console()
        if (consola != null) {
            return consola.readPassword(aviso) ?: error("Sin passphrase")
        }
        System.err.println(aviso.trimEnd())
        val linea = readLine() ?: error("Sin passphrase")
        return linea.trimEnd('\r', '\n').toCharArray()
    }

    /** Pide una passphrase nueva; con consola, dos veces hasta que coincidan. */
    fun pedirNueva(): CharArray {
        val consola = System.console()
        if (consola == null) {
            System.err.println("Nueva passphrase (una linea):")
            val linea = readLine() ?: ""
            return linea.trimEnd('\r', '\n').toCharArray()
        }
        while (true) {
            // End of input on the console gives an empty array instead of an error.
            val p1 = consola.readPassword("Nueva passphrase: ") ?: return CharArray(0)
            val p2 = consola.readPassword("Repite la passphrase: ") ?: return CharArray(0)
            if (p1.contentEquals(p2)) return p1
            System.err.println("No coinciden; otra vez.")
        }
    }

    /** Un secreto aleatorio para una credencial, en grupos de cuatro separados por guiones. */
    fun generar(): String {
        val alfabeto = "abcdefghjkmnpqrstuvwxyz23456789" // sin i/l/o/0/1: nada ambiguo en una lectura
        val bytes = CryptoPrimitives.randomBytes(24)
        return bytes
            .indices
            .joinToString(separator = "") { i ->
                val c = alfabeto[(bytes[i].toInt() and 0xFF) % alfabeto.length]
                // 24 characters in six groups of four: a dash after every group but the last, 29
                // characters in all.
                if (i % 4 == 3 && i != 23) "$c-" else c.toString()
            }
    }

    private fun leerFichero(f: File): CharArray {
        require(f.isFile) { "No se puede leer la credencial ${f.path}" }
        // Only the first line is kept, and a trailing CR from CRLF files is removed.
        return f.readText(Charsets.UTF_8)
            .lineSequence()
            .firstOrNull()
            .orEmpty()
            .trimEnd('\r')
            .also { require(it.isNotEmpty()) { "La credencial ${f.path} esta vacia" } }
            .toCharArray()
    }
}
