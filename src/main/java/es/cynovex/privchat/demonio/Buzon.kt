package es.cynovex.privchat.demonio

import es.cynovex.p2pmsg.Registro
import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import es.cynovex.p2pmsg.storage.AlmacenJdbc
import es.cynovex.p2pmsg.transport.AnuncioBle
import es.cynovex.p2pmsg.transport.CanalCerca
import es.cynovex.p2pmsg.transport.MedioCerca
import es.cynovex.privchat.chat.ChatEngine
import java.nio.ByteBuffer
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * El Buzón de casa (`run --buzon`): guarda los paquetes que llegan para su dueño y los que su dueño
 * le pide reenviar, y entrega cada uno en cuanto su destino está a su alcance.
 */
class Buzon(private val engine: ChatEngine, private val storage: AlmacenJdbc) {
    init {
        engine.alAjeno = { destino, p -> (destino == dueno()).also { if (it) guardar(PARA_EL_DUENO, destino, p, null) } }
        engine.alReenviar = { p, destino, onion -> guardar(DEL_DUENO, destino, p, onion) }
    }

    fun dueno(): String? = engine.dueno()

    /** Una invitación de Buzón: quien entre por ella es el dueño. */
    fun invitacion(): String = engine.createInvitation("Dueño del Buzón", buzon = true)

    /** (paquetes para el dueño, paquetes del dueño para otros). */
    fun guardados(): Pair<Int, Int> =
        storage.todos(TABLA).map { it.second.getString("tipo") }.let { t -> t.count { it == PARA_EL_DUENO } to t.count { it == DEL_DUENO } }

    /** Un paquete propio que espera un enlace cercano hacia [destino]. */
    fun guardarPropio(destino: String, p: ByteArray) = guardar(PROPIO, destino, p, null)

    private fun guardar(tipo: String, destino: String, p: ByteArray, onion: String?) =
        storage.poner(
            TABLA, CryptoPrimitives.hex(CryptoPrimitives.randomBytes(8)),
            JSONObject().put("tipo", tipo).put("destino", destino).put("onion", onion).put("paquete", Base64.getEncoder().encodeToString(p)),
        )

    /** Intenta entregar por Tor lo guardado; lo entregado se borra. */
    fun ciclo() {
        for ((id, g) in storage.todos(TABLA)) {
            val onion = if (g.getString("tipo") == PARA_EL_DUENO) engine.onionDe(g.getString("destino")) else g.optString("onion")
            if (engine.pedir(onion.orEmpty(), "/relevo", paquete(g))) storage.borrar(TABLA, id)
        }
    }

    /** Las insignias del día que anuncia: la de su dueño. */
    fun sellos(): List<ByteArray> = listOfNotNull(dueno()).map { sello(it) }

    /** Lo guardado cuyo destino lleva hoy la insignia [s]. */
    fun paraSello(s: ByteArray): List<Pair<String, ByteArray>> =
        storage.todos(TABLA).filter { (_, g) -> g.getString("tipo") != PARA_EL_DUENO && sello(g.getString("destino")).contentEquals(s) }
            .map { (id, g) -> id to paquete(g) }

    fun quitar(id: String) = storage.borrar(TABLA, id)

    private fun paquete(g: JSONObject) = Base64.getDecoder().decode(g.getString("paquete"))

    companion object {
        private const val TABLA = "buzon"
        private const val PARA_EL_DUENO = "para_el_dueno"
        private const val DEL_DUENO = "del_dueno"
        private const val PROPIO = "propio"

        /** La insignia de hoy de [peer]: cambia cada día y solo la reconoce quien conoce al peer. */
        fun sello(peer: String): ByteArray {
            val dia = System.currentTimeMillis() / 86_400_000
            return CryptoPrimitives.sha256("privchat-sello".toByteArray(), peer.toByteArray(), dia.toString().toByteArray()).copyOf(AnuncioBle.SELLO)
        }
    }
}

/**
 * Los enlaces cercanos del Buzón (`--bluetooth`): anuncia las insignias de su dueño, abre un enlace
 * cuando ve una insignia para la que guarda paquetes, y toma los paquetes de los enlaces que se le
 * abren. En el enlace va cada paquete con su longitud (4 bytes), un 0 al final y un byte de acuse.
 */
class Cercania(private val medio: MedioCerca, private val buzon: Buzon, private val engine: ChatEngine) {
    private val vivos = CopyOnWriteArrayList<CanalCerca>()
    private val saliendo = AtomicBoolean(false)

    init {
        engine.cerca = { destino, p -> buzon.guardarPropio(destino, p).let { true } }
    }

    fun enlacesVivos(): List<String> = vivos.map { it.descripcion }

    fun arrancar() = medio.activar(buzon::sellos, ::alVer, ::alEntrante)

    fun parar() = medio.desactivar()

    private fun alVer(sello: ByteArray, abrir: () -> CanalCerca?) {
        val paquetes = buzon.paraSello(sello)
        if (paquetes.isEmpty() || !saliendo.compareAndSet(false, true)) return
        thread(name = "cerca-salida", isDaemon = true) {
            usar(abrir() ?: return@thread saliendo.set(false)) { c ->
                for ((_, p) in paquetes) c.escribir(ByteBuffer.allocate(4).putInt(p.size).array() + p)
                c.escribir(ByteArray(4))
                c.leerExacto(1)
                paquetes.forEach { buzon.quitar(it.first) }
            }
            saliendo.set(false)
        }
    }

    private fun alEntrante(c: CanalCerca) {
        thread(name = "cerca-entrada", isDaemon = true) {
            usar(c) {
                while (true) {
                    val n = ByteBuffer.wrap(it.leerExacto(4)).int
                    if (n <= 0) break
                    engine.recibir(it.leerExacto(n), true)
                }
                it.escribir(byteArrayOf(1))
            }
        }
    }

    private fun usar(c: CanalCerca, trabajo: (CanalCerca) -> Unit) {
        vivos += c
        try {
            trabajo(c)
        } catch (e: Exception) {
            Registro.w("Cercania", "enlace ${c.descripcion}", e)
        } finally {
            c.cerrar()
            vivos -= c
        }
    }
}
