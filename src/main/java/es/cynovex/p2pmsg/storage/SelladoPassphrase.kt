package es.cynovex.p2pmsg.storage

import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import java.io.File
import javax.crypto.AEADBadTagException
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters
import org.json.JSONObject

/**
 * El sello: una clave maestra al azar, cifrada con AES-GCM bajo Argon2id(passphrase). Es lo único
 * que abre la passphrase; todo lo demás cuelga de la clave maestra.
 */
object SelladoPassphrase {
    const val FICHERO = "sello"

    class PassphraseIncorrecta : Exception("passphrase incorrecta")

    class SelloAusente : Exception("sin sello")

    fun existe(dir: File) = File(dir, FICHERO).isFile

    /** Crea el sello de [dir] y devuelve la clave maestra nueva. */
    fun crear(dir: File, passphrase: CharArray, memoriaKiB: Int): ByteArray =
        CryptoPrimitives.randomBytes(32).also { escribir(dir, it, passphrase, memoriaKiB) }

    fun abrir(dir: File, passphrase: CharArray): ByteArray {
        val f = File(dir, FICHERO)
        if (!f.isFile) throw SelloAusente()
        val j = JSONObject(f.readText())
        val clave = argon2(passphrase, CryptoPrimitives.deHex(j.getString("sal")), j.getInt("memoria_kib"))
        return try {
            CryptoPrimitives.abrir(clave, CryptoPrimitives.deHex(j.getString("sellado")))
        } catch (e: AEADBadTagException) {
            throw PassphraseIncorrecta()
        }
    }

    /** Re-sella la misma clave maestra con [nueva]; con una [vieja] incorrecta no toca nada. */
    fun resellar(dir: File, vieja: CharArray, nueva: CharArray) {
        val maestra = abrir(dir, vieja)
        escribir(dir, maestra, nueva, JSONObject(File(dir, FICHERO).readText()).getInt("memoria_kib"))
    }

    private fun escribir(dir: File, maestra: ByteArray, passphrase: CharArray, memoriaKiB: Int) {
        val sal = CryptoPrimitives.randomBytes(16)
        val sellado = CryptoPrimitives.sellar(argon2(passphrase, sal, memoriaKiB), maestra)
        val j = JSONObject().put("version", 1).put("memoria_kib", memoriaKiB)
            .put("sal", CryptoPrimitives.hex(sal)).put("sellado", CryptoPrimitives.hex(sellado))
        val tmp = File(dir, "$FICHERO.tmp")
        tmp.writeText(j.toString())
        if (!tmp.renameTo(File(dir, FICHERO))) error("no se pudo escribir el sello")
    }

    private fun argon2(passphrase: CharArray, sal: ByteArray, memoriaKiB: Int): ByteArray {
        val g = Argon2BytesGenerator()
        g.init(
            Argon2Parameters.Builder(Argon2Parameters.ARGON2_id).withSalt(sal).withMemoryAsKB(memoriaKiB)
                .withIterations(3).withParallelism(1).build(),
        )
        return ByteArray(32).also { g.generateBytes(passphrase, it) }
    }
}
