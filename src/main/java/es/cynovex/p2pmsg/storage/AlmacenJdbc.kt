/*
 * Keeps JSON records in one SQLite table keyed by table name and id. Each value is sealed with
 * AES-GCM using "tabla/id" as associated data, so a value moved to another row no longer opens.
 * abrir creates the tables, derives the key from the passphrase and the salt stored in meta, and
 * checks the key against a sealed verification value before returning an instance. Every public
 * method that touches the connection is synchronized on the instance, so recifrar can replace the
 * key without interleaving with other reads and writes.
 */
package es.cynovex.p2pmsg.storage

import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import java.sql.Connection
import java.sql.DriverManager
import javax.crypto.AEADBadTagException
import org.json.JSONObject

/**
 * La base `privchat.db` sobre SQLite: registros JSON por tabla e id, cada uno cifrado con AES-GCM
 * bajo una clave derivada de la clave de la base. Una clave que no es la suya se rechaza al abrir.
 */
class AlmacenJdbc private constructor(private val con: Connection, private var clave: ByteArray) {
    class ClaveIncorrecta : Exception("clave de la base incorrecta")

    @Synchronized
    fun poner(tabla: String, id: String, valor: JSONObject) {
        con.prepareStatement(
            "INSERT INTO registros (tabla, id, valor) VALUES (?, ?, ?) ON CONFLICT(tabla, id) DO UPDATE SET valor = excluded.valor",
        ).use {
            it.setString(1, tabla)
            it.setString(2, id)
            it.setBytes(3, CryptoPrimitives.sellar(clave, valor.toString().toByteArray(), aad(tabla, id)))
            it.executeUpdate()
        }
    }

    @Synchronized
    fun leer(tabla: String, id: String): JSONObject? =
        con.prepareStatement("SELECT valor FROM registros WHERE tabla = ? AND id = ?").use {
            it.setString(1, tabla)
            it.setString(2, id)
            // Returns null when no row exists. A stored value that fails to open makes descifrar
            // throw instead.
            it.executeQuery().use { r -> if (r.next()) descifrar(tabla, id, r.getBytes(1)) else null }
        }

    /** Los registros de [tabla] por orden de llegada, con su id. */
    @Synchronized
    fun todos(tabla: String): List<Pair<String, JSONObject>> =
        con.prepareStatement("SELECT id, valor FROM registros WHERE tabla = ? ORDER BY rowid").use {
            it.setString(1, tabla)
            it.executeQuery().use { r ->
                generateSequence { if (r.next()) r.getString(1).let { id -> id to descifrar(tabla, id, r.getBytes(2)) } else null }.toList()
            }
        }

    @Synchronized
    fun borrar(tabla: String, id: String) {
        con.prepareStatement("DELETE FROM registros WHERE tabla = ? AND id = ?").use {
            it.setString(1, tabla)
            it.setString(2, id)
            it.executeUpdate()
        }
    }

    /** Estado guardado de un mensaje (el nombre de su `MessageState`), o null si no existe. */
    fun messageState(id: String): String? = leer(TABLA_MENSAJES, id)?.optString("estado")

    /** Recifra todos los registros con la clave que sale de [nueva], en una sola transacción. */
    @Synchronized
    fun recifrar(nueva: CharArray) {
        // Collects every row before the transaction starts, so the update loop does not run over
        // an open result set.
        val filas = con.prepareStatement("SELECT tabla, id, valor FROM registros").use {
            it.executeQuery().use { r ->
                generateSequence { if (r.next()) Triple(r.getString(1), r.getString(2), r.getBytes(3)) else null }.toList()
            }
        }
        // Draws a new salt each time, so the derived key changes even when the new passphrase
        // equals the old one.
        val sal = CryptoPrimitives.randomBytes(16)
        val otra = derivar(nueva, sal)
        con.autoCommit = false
        try {
            con.prepareStatement("UPDATE registros SET valor = ? WHERE tabla = ? AND id = ?").use {
                for ((tabla, id, valor) in filas) {
                    // Each value is opened under the current key and resealed under the new one
                    // with the same tabla/id associated data. If any single value fails to open,
                    // the exception rolls back all of them.
                    it.setBytes(1, CryptoPrimitives.sellar(otra, CryptoPrimitives.abrir(clave, valor, aad(tabla, id)), aad(tabla, id)))
                    it.setString(2, tabla)
                    it.setString(3, id)
                    it.executeUpdate()
                }
            }
            // The new salt and verification value are written inside the same transaction as the
            // rows, so a later abrir derives the key that matches them.
            ponerMeta(sal, otra)
            con.commit()
            // The in-memory key changes only after the commit. On failure it stays the old key,
            // which matches the rolled-back rows.
            clave = otra
        } catch (e: Exception) {
            con.rollback()
            throw e
        } finally {
            con.autoCommit = true
        }
    }

    @Synchronized
    fun cerrar() = con.close()

    /**
     * Stores the salt and a sealing of the fixed VERIFICACION bytes under k. abrir only checks
     * that this sealing opens under the derived key.
     */
    private fun ponerMeta(sal: ByteArray, k: ByteArray) {
        con.prepareStatement("INSERT OR REPLACE INTO meta (nombre, valor) VALUES (?, ?)").use {
            it.setString(1, "sal")
            it.setBytes(2, sal)
            it.executeUpdate()
            it.setString(1, "verificacion")
            it.setBytes(2, CryptoPrimitives.sellar(k, VERIFICACION))
            it.executeUpdate()
        }
    }

    private fun descifrar(tabla: String, id: String, valor: ByteArray) =
        JSONObject(String(CryptoPrimitives.abrir(clave, valor, aad(tabla, id))))

    companion object {
        const val TABLA_MENSAJES = "mensajes"
        private val VERIFICACION = "privchat.db".toByteArray()

        // Binds each sealed value to its location, e.g. table mensajes and id abc give
        // "mensajes/abc".
        private fun aad(tabla: String, id: String) = "$tabla/$id".toByteArray()

        // The passphrase chars become bytes through String, then HKDF with info privchat.db and
        // the stored salt yields the 32-byte record key.
        private fun derivar(clave: CharArray, sal: ByteArray) =
            CryptoPrimitives.hkdf(String(clave).toByteArray(), "privchat.db", sal = sal)

        fun abrir(ruta: String, clave: CharArray): AlmacenJdbc {
            val con = DriverManager.getConnection("jdbc:sqlite:$ruta")
            try {
                con.createStatement().use {
                    it.executeUpdate("CREATE TABLE IF NOT EXISTS meta (nombre TEXT PRIMARY KEY, valor BLOB)")
                    it.executeUpdate("CREATE TABLE IF NOT EXISTS registros (tabla TEXT, id TEXT, valor BLOB, PRIMARY KEY (tabla, id))")
                }
                val meta = con.prepareStatement("SELECT nombre, valor FROM meta").use {
                    it.executeQuery().use { r -> generateSequence { if (r.next()) r.getString(1) to r.getBytes(2) else null }.toMap() }
                }
                val sal = meta["sal"]
                // No salt in meta means a new database. A fresh salt is drawn and whatever clave
                // was given becomes the key, with its verification value stored for later opens.
                if (sal == null) {
                    val nueva = CryptoPrimitives.randomBytes(16)
                    return AlmacenJdbc(con, derivar(clave, nueva)).also { it.ponerMeta(nueva, it.clave) }
                }
                val k = derivar(clave, sal)
                try {
                    // Only a failed tag counts as a wrong key. A meta table that has a salt but no
                    // verificacion entry makes getValue throw NoSuchElementException instead.
                    CryptoPrimitives.abrir(k, meta.getValue("verificacion"))
                } catch (e: AEADBadTagException) {
                    throw ClaveIncorrecta()
                }
                return AlmacenJdbc(con, k)
            } catch (e: Exception) {
                // Closes the connection on any failure, ClaveIncorrecta included, before
                // rethrowing.
                con.close()
                throw e
            }
        }
    }
}
