package es.cynovex.privchat.demonio

import es.cynovex.p2pmsg.Registro
import es.cynovex.p2pmsg.storage.AlmacenJdbc
import es.cynovex.p2pmsg.storage.ClaveBaseDerivada
import es.cynovex.p2pmsg.storage.DatabaseKey
import java.io.File

private const val TAG = "Bot"

/**
 * Recifra la base `privchat.db` de [dir] con la clave [derivada] mientras quede clave cruda, y
 * después deja la derivada como la clave de la base.
 *
 * @param dir dónde están la base y los ficheros de la clave.
 */
fun migrarBaseALaClaveDerivada(
    dir: File,
    claves: DatabaseKey,
    derivada: CharArray,
) {
    // Without a raw key, this returns before commitDerivada.
    val cruda = claves.passphraseCruda() ?: return // sin clave cruda no hay nada que migrar
    val fichero = File(dir, "privchat.db")
    try {
        if (fichero.isFile) {
            Registro.i(TAG, "Recifrando la base con la clave derivada (una sola vez)")
            val (almacen, recifrada) =
                ClaveBaseDerivada.abrirMigrando(derivada, cruda) { AlmacenJdbc.abrir(fichero.absolutePath, it) }
            // The store is opened only to trigger the re-encryption, then closed at once.
            almacen.cerrar()
            if (recifrada) Registro.i(TAG, "Base recifrada")
        }
        // Migrada o sin base en disco: la derivada manda desde aquí.
        claves.commitDerivada()
    } finally {
        // The raw passphrase is wiped even if opening throws. In that case commitDerivada is never
        // reached.
        cruda.fill(' ')
    }
}
