package es.cynovex.p2pmsg.transport

/** Un medio de enlaces cercanos (Bluetooth LE): anuncia insignias, ve las ajenas y abre canales. */
interface MedioCerca {
    val nombre: String

    fun activar(
        anuncios: () -> List<ByteArray>,
        alVer: (sello: ByteArray, abrir: () -> CanalCerca?) -> Unit,
        alEntrante: (CanalCerca) -> Unit,
    )

    fun desactivar()
}

/** Un canal abierto con un nodo cercano. */
interface CanalCerca {
    val descripcion: String

    fun leerExacto(n: Int): ByteArray

    fun escribir(datos: ByteArray)

    fun cerrar()
}

/**
 * Lo que va en un anuncio BLE: el PSM del canal L2CAP de escucha y una insignia de 8 bytes, como
 * datos de fabricante (`PC` ‖ psm(2) ‖ sello(8)) o, si el sistema solo deja UUIDs, dentro de un
 * UUID de servicio (`5043` ‖ psm ‖ sello ‖ ceros).
 */
object AnuncioBle {
    private val MARCA = byteArrayOf('P'.code.toByte(), 'C'.code.toByte())
    const val SELLO = 8

    fun datosFabricante(psm: Int, sello: ByteArray): ByteArray =
        MARCA + byteArrayOf((psm shr 8).toByte(), psm.toByte()) + sello.copyOf(SELLO)

    fun deDatosFabricante(datos: ByteArray): Pair<Int, ByteArray>? {
        if (datos.size != 4 + SELLO || !datos.copyOf(2).contentEquals(MARCA)) return null
        return ((datos[2].toInt() and 0xff) shl 8 or (datos[3].toInt() and 0xff)) to datos.copyOfRange(4, 4 + SELLO)
    }

    fun deUuids(uuids: List<String>): Pair<Int, ByteArray>? =
        uuids.asSequence().map { it.replace("-", "").lowercase() }
            .filter { it.length == 32 && it.startsWith("5043") }
            .firstNotNullOfOrNull { u ->
                runCatching { deDatosFabricante(MARCA + ByteArray(2 + SELLO) { u.substring(4 + 2 * it, 6 + 2 * it).toInt(16).toByte() }) }.getOrNull()
            }
}
