package es.cynovex.privchat.demonio

/**
 * Declaraciones JNI del host BLE nativo (lib `privchat_ble`).
 * La carga de la librería es perezosa y no falla si no está disponible.
 */
object BleNative {

    /** Carga la lib nativa; true si está disponible. */
    val cargada: Boolean by lazy { runCatching { System.loadLibrary("privchat_ble") }.isSuccess }

    /**
     * Passed to nativeEscanear, which delivers each advertisement it sees through visto.
     */
    fun interface Receptor {
        /** Anuncio visto durante el escaneo. */
        fun visto(direccion: String, aleatoria: Boolean, datos: ByteArray?, uuids: Array<String>)
    }

    /**
     * Returns the handle that every other call takes as h. nativeCerrar(h) releases it. If cargada
     * is false, these external calls cannot run.
     */
    @JvmStatic external fun nativeAbrir(): Long
    @JvmStatic external fun nativeUltimoError(): String
    @JvmStatic external fun nativeCerrar(h: Long)

    @JvmStatic external fun nativeEscuchar(h: Long): Int
    @JvmStatic external fun nativeAceptar(h: Long): Long

    @JvmStatic external fun nativeAnunciar(h: Long, datos: ByteArray): Boolean
    @JvmStatic external fun nativeEscanear(h: Long, receptor: Receptor): Boolean

    /**
     * nativeConectar and nativeAceptar return a stream handle. That handle is the flujo for
     * reading and writing, and nativeCerrarFlujo releases it.
     */
    @JvmStatic external fun nativeConectar(h: Long, direccion: String, aleatoria: Boolean, psm: Int): Long
    @JvmStatic external fun nativeLeer(flujo: Long, maximo: Int): ByteArray?
    @JvmStatic external fun nativeEscribir(flujo: Long, datos: ByteArray): Boolean
    @JvmStatic external fun nativeCerrarFlujo(flujo: Long)
}
