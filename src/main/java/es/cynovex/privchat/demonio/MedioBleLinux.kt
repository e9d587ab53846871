/*
 * Exposes Bluetooth LE as a nearby-transport medium through native BlueZ calls in BleNative.
 * activar opens a native handle and an L2CAP listening PSM, then starts three activities: a server
 * thread that accepts incoming streams, a scan callback that turns seen advertisements into lazy
 * connectors, and a thread that re-advertises one seal every ROTACION_MS. nodo, activo and vuelta
 * are shared by these threads. desactivar clears them and closes the handle. CanalBle wraps one
 * native stream handle for exact reads, writes and closing.
 */
package es.cynovex.privchat.demonio

import es.cynovex.p2pmsg.Registro
import es.cynovex.p2pmsg.transport.AnuncioBle
import es.cynovex.p2pmsg.transport.CanalCerca
import es.cynovex.p2pmsg.transport.MedioCerca
import java.io.EOFException
import java.io.IOException
import kotlin.concurrent.thread

/**
 * Bluetooth Low Energy para el demonio del Buzón (solo Linux), por BlueZ vía libprivchat_ble.
 */
class MedioBleLinux : MedioCerca {
    override val nombre = "bluetooth-le"

    /**
     * Native handle from nativeAbrir, where 0 means none; reanunciar and abrir copy it once and
     * stop on 0.
     */
    @Volatile
    private var nodo = 0L

    @Volatile
    private var activo = false

    /** Sube en cada activar: los hilos de una activación anterior ven que ya no es la suya y acaban. */
    @Volatile
    private var vuelta = 0

    /**
     * Our own listening PSM, which goes into every advertisement payload we build.
     */
    private var psm = 0

    /**
     * Last payload BlueZ accepted; null means nothing is advertised yet.
     */
    private var anunciado: ByteArray? = null

    /**
     * Round-robin counter over the seal list.
     */
    private var indice = 0

    override fun activar(
        anuncios: () -> List<ByteArray>,
        alVer: (sello: ByteArray, abrir: () -> CanalCerca?) -> Unit,
        alEntrante: (CanalCerca) -> Unit,
    ) {
        if (activo) return
        if (!BleNative.cargada) error("no está libprivchat_ble.so (Bluetooth del Buzón, solo Linux)")
        val h = BleNative.nativeAbrir()
        if (h == 0L) error("sin Bluetooth: ${BleNative.nativeUltimoError()}")
        val p = BleNative.nativeEscuchar(h)
        // The handle is closed before failing, so a failed listen leaves nothing open.
        if (p == 0) {
            BleNative.nativeCerrar(h)
            error("no se pudo abrir el canal L2CAP de escucha: ${BleNative.nativeUltimoError()}")
        }
        nodo = h
        psm = p
        val mia = ++vuelta
        activo = true

        thread(name = "cerca-ble-servidor", isDaemon = true) {
            while (activo && vuelta == mia) {
                val f = BleNative.nativeAceptar(h)
                // A 0 result means no connection came in; the 200 ms pause keeps the loop from
                // spinning.
                if (f != 0L) alEntrante(CanalBle(f, "l2cap←entrante")) else if (activo) Thread.sleep(200)
            }
        }
        val escaneando =
            BleNative.nativeEscanear(h) { dir, aleatoria, datos, uuids ->
                val visto = datos?.let { AnuncioBle.deDatosFabricante(it) } ?: AnuncioBle.deUuids(uuids.toList())
                if (visto != null && activo) {
                    val (psmAjeno, sello) = visto
                    // No connection is made here; alVer receives a closure that dials only if it
                    // is called.
                    alVer(sello) { abrir(dir, aleatoria, psmAjeno) }
                }
            }
        // A scan failure is only logged; the listening and advertising threads keep running.
        if (!escaneando) Registro.w(TAG, "No se pudo empezar a escanear: ${BleNative.nativeUltimoError()}")

        thread(name = "cerca-ble-anuncio", isDaemon = true) {
            while (activo && vuelta == mia) {
                try {
                    reanunciar(anuncios())
                } catch (t: Throwable) {
                    Registro.w(TAG, "Anuncio BLE", t)
                }
                Thread.sleep(ROTACION_MS)
            }
        }
        Registro.i(TAG, "Bluetooth LE activo: psm $psm")
    }

    private fun reanunciar(sellos: List<ByteArray>) {
        val h = nodo
        if (h == 0L) return
        // With 3 seals, indice values 0, 1, 2, 3 pick seals 0, 1, 2, 0.
        val sello = sellos.takeIf { it.isNotEmpty() }?.let { it[indice++ % it.size] }
        val datos = sello?.let { AnuncioBle.datosFabricante(psm, it) }
        if (datos contentEquals anunciado) return
        if (datos == null && anunciado == null) return
        // With no seals, an empty array is passed instead of a payload.
        val valor = datos ?: ByteArray(0)
        if (BleNative.nativeAnunciar(h, valor)) {
            // anunciado changes only on success, so a rejected payload is tried again next round.
            anunciado = datos
        } else {
            Registro.w(TAG, "BlueZ no aceptó el anuncio: ${BleNative.nativeUltimoError()}")
        }
    }

    private fun abrir(
        dir: String,
        aleatoria: Boolean,
        psmAjeno: Int,
    ): CanalCerca? {
        val h = nodo
        if (h == 0L) return null
        val f = BleNative.nativeConectar(h, dir, aleatoria, psmAjeno)
        if (f == 0L) {
            Registro.w(TAG, "No se pudo abrir L2CAP: ${BleNative.nativeUltimoError()}")
            return null
        }
        return CanalBle(f, "l2cap→ble")
    }

    override fun desactivar() {
        if (!activo) return
        // activo goes false first so both loops exit; clearing anunciado makes the next activation
        // advertise again.
        activo = false
        val h = nodo
        nodo = 0
        anunciado = null
        if (h != 0L) BleNative.nativeCerrar(h)
    }

    private class CanalBle(private val flujo: Long, override val descripcion: String) : CanalCerca {
        @Volatile
        private var cerrado = false

        override fun leerExacto(n: Int): ByteArray {
            val salida = ByteArray(n)
            var leidos = 0
            // Native reads may return fewer bytes: for n = 10, chunks of 4 then 6 fill salida. A
            // null chunk counts as end of stream.
            while (leidos < n) {
                if (cerrado) throw EOFException("canal cerrado ($descripcion)")
                val trozo = BleNative.nativeLeer(flujo, n - leidos)
                    ?: throw EOFException("el otro extremo cerró ($descripcion): ${BleNative.nativeUltimoError()}")
                trozo.copyInto(salida, leidos)
                leidos += trozo.size
            }
            return salida
        }

        override fun escribir(datos: ByteArray) {
            if (cerrado) throw IOException("canal cerrado ($descripcion)")
            if (!BleNative.nativeEscribir(flujo, datos)) {
                throw IOException("no se pudo escribir ($descripcion): ${BleNative.nativeUltimoError()}")
            }
        }

        override fun cerrar() {
            // The flag makes close run only once and makes later reads and writes fail.
            if (cerrado) return
            cerrado = true
            BleNative.nativeCerrarFlujo(flujo)
        }
    }

    private companion object {
        const val TAG = "MedioBleLinux"

        /** Cada cuánto se rota el anuncio entre las insignias. */
        const val ROTACION_MS = 500L
    }
}
