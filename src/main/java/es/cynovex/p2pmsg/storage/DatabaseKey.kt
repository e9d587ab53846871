package es.cynovex.p2pmsg.storage

import java.io.File

/** Identidad guardada con un formato de PrivChat 1.x: la 2.x no la abre. */
class IdentidadDeVersionAnterior : Exception("identidad de PrivChat 1.x")

/**
 * Las claves de la base. Las versiones anteriores guardaban una clave cruda en [FICHERO_CRUDA];
 * desde la migración manda la derivada de la clave maestra y ese fichero desaparece.
 */
class DatabaseKey(private val dir: File) {
    fun passphraseCruda(): CharArray? =
        File(dir, FICHERO_CRUDA).takeIf { it.isFile }?.readText()?.trim()?.toCharArray()

    fun commitDerivada() {
        File(dir, FICHERO_CRUDA).delete()
    }

    companion object {
        const val FICHERO_CRUDA = "privchat.db.clave"
    }
}

object ClaveBaseDerivada {
    /** Abre con [derivada]; si no vale, con [cruda], y entonces recifra a la derivada. */
    fun abrirMigrando(
        derivada: CharArray,
        cruda: CharArray,
        abrir: (CharArray) -> AlmacenJdbc,
    ): Pair<AlmacenJdbc, Boolean> =
        try {
            abrir(derivada) to false
        } catch (e: AlmacenJdbc.ClaveIncorrecta) {
            abrir(cruda).also { it.recifrar(derivada) } to true
        }
}
