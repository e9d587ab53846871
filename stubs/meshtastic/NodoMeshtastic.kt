// STAND-IN for a Meshtastic radio node, which cannot be had here. It speaks the stream API on a
// loopback TCP port (args[0], default 4403, bound to 127.0.0.1), answers want_config_id with
// FromRadio{config_complete_id} and relays each packet a client sends, as FromRadio{packet} with
// `from` set to that client's node number, to every OTHER connected client, as one mesh would.
package es.cynovex.stubs.meshtastic

import es.cynovex.privchat.demonio.Pb
import es.cynovex.privchat.demonio.TramaMalla
import java.io.OutputStream
import java.net.InetAddress
import java.net.ServerSocket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

fun main(args: Array<String>) {
    val servidor = ServerSocket(args.getOrNull(0)?.toInt() ?: 4403, 50, InetAddress.getLoopbackAddress())
    println("Nodo Meshtastic (stand-in) en 127.0.0.1:${servidor.localPort}")
    val clientes = CopyOnWriteArrayList<OutputStream>()
    var siguiente = 0x1000_0001
    while (true) {
        val s = servidor.accept()
        val nodo = siguiente++
        val sal = s.getOutputStream().also { clientes += it }
        thread(isDaemon = true) {
            runCatching {
                val ent = s.getInputStream().buffered()
                while (true) {
                    val pb = TramaMalla.leer(ent) ?: break
                    runCatching {
                        Pb.campos(pb) { n, v, d ->
                            if (n == 3 && d == null) enviarA(sal, Pb.Escritor().varint(7, v).listo())
                            // Appended, this `from` wins over any earlier one (protobuf keeps the last).
                            if (n == 1 && d != null) Pb.Escritor().bytes(2, d + Pb.Escritor().fijo32(1, nodo).listo()).listo()
                                .let { f -> clientes.filter { it !== sal }.forEach { enviarA(it, f) } }
                        }
                    }
                }
            }
            clientes -= sal
            runCatching { s.close() }
        }
    }
}

private fun enviarA(o: OutputStream, pb: ByteArray) {
    runCatching { synchronized(o) { o.write(TramaMalla.codificar(pb)); o.flush() } }
}
