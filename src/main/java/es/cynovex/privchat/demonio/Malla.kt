/*
 * Links to a Meshtastic radio over TCP or a serial port and exchanges raw payloads on one
 * application port, using a small protobuf reader and writer. arrancar starts a daemon thread that
 * opens the link, sends a wake sequence and a request with a random non-zero id, and only then
 * publishes the output stream so enviar can write. The thread then reads frames until the link
 * drops, waits 10 s and retries. Frames pass through TramaMalla.leer and Pb to recibido, which
 * hands PUERTO_PRIVADO payloads to alRecibir. parado, salida and cerrar are shared between that
 * thread and callers of enviar and parar.
 */
package es.cynovex.privchat.demonio

import com.fazecast.jSerialComm.SerialPort
import es.cynovex.p2pmsg.Registro
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom

private const val TAG = "Malla"

/**
 * Radio Meshtastic por su stream API en [destino]: `host:puerto` (TCP) o puerto serie (`/dev/ttyACM0`,
 * `COM4`). Se envía en difusión al puerto PRIVATE_APP; lo que llega a ese puerto va a [alRecibir].
 */
class Malla(private val destino: String, private val alRecibir: (ByteArray) -> Unit) {
    /**
     * Checked by the loop after every step; once true, no reconnect is attempted and failures are
     * no longer logged.
     */
    @Volatile private var parado = false
    /**
     * Non-null only between a finished handshake and the end of that connection; enviar returns
     * false whenever it is null.
     */
    @Volatile private var salida: OutputStream? = null
    /**
     * Closes the current socket or serial port; parar calls it to unblock a read in progress.
     */
    @Volatile private var cerrar: (() -> Unit)? = null
    @Volatile private var hilo: Thread? = null
    private val azar = SecureRandom()

    /** Conecta en segundo plano y reintenta cada 10 s mientras no se pare; nunca lanza. */
    fun arrancar() {
        parado = false
        hilo = Thread(::bucle, "malla").apply { isDaemon = true; start() }
    }

    /** False sin enlace o si [carga] pasa de [MAX_CARGA]. */
    fun enviar(carga: ByteArray): Boolean {
        val sal = salida ?: return false
        if (carga.size > MAX_CARGA) return false
        // The Data message goes as field 4 of a packet whose field 2 is -1 and field 6 a random
        // non-zero value; that packet becomes field 1 of the outer message.
        val datos = Pb.Escritor().varint(1, PUERTO_PRIVADO).bytes(2, carga).listo()
        val paquete = Pb.Escritor().fijo32(2, -1).bytes(4, datos).fijo32(6, noCero()).listo()
        return runCatching { escribir(sal, Pb.Escritor().bytes(1, paquete).listo()) }
            .onFailure { Registro.w(TAG, "No salió por radio", it) }.isSuccess
    }

    fun parar() {
        parado = true
        salida = null
        runCatching { cerrar?.invoke() }
        hilo?.interrupt()
    }

    private fun bucle() {
        while (!parado) {
            try {
                val (ent, sal) = abrir()
                sal.write(ByteArray(32) { 0xC3.toByte() }) // despierta una radio dormida por serie
                escribir(sal, Pb.Escritor().varint(3, noCero().toLong()).listo())
                // Published only after the handshake writes, so enviar cannot send ahead of them.
                salida = sal
                Registro.i(TAG, "Enlazada la radio de $destino")
                while (!parado) {
                    // End of stream gives null; error throws, so the catch and finally treat it
                    // like any other dropped link.
                    val pb = TramaMalla.leer(ent) ?: error("la radio cerró el enlace")
                    runCatching { recibido(pb) }.onFailure { Registro.w(TAG, "Trama descartada", it) }
                }
            } catch (e: Exception) {
                if (!parado) Registro.w(TAG, "Sin radio en $destino; reintento en 10 s", e)
            } finally {
                salida = null
                runCatching { cerrar?.invoke() }
            }
            // An interrupt from parar ends the sleep early, and the while condition then stops the
            // loop.
            if (!parado) try { Thread.sleep(10_000) } catch (_: InterruptedException) {}
        }
    }

    private fun abrir(): Pair<InputStream, OutputStream> {
        // Matches text like a:4403 whose host part has no slash; /dev/ttyACM0 and COM4 fail it and
        // fall through to the serial port.
        val hp = Regex("([^/]+):(\\d+)").matchEntire(destino)
        if (hp != null) {
            val s = Socket().also { cerrar = it::close }
            s.connect(InetSocketAddress(hp.groupValues[1], hp.groupValues[2].toInt()), 10_000)
            return s.getInputStream().buffered() to s.getOutputStream()
        }
        val p = SerialPort.getCommPort(destino)
        p.setComPortParameters(115200, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY)
        p.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 0, 0)
        if (!p.openPort()) throw IOException("no se abre el puerto serie $destino")
        cerrar = { p.closePort() }
        return p.inputStream.buffered() to p.outputStream
    }

    /** FromRadio.packet (2) → MeshPacket.decoded (4) → Data: portnum (1), payload (2). */
    private fun recibido(pb: ByteArray) {
        // A missing packet or decoded field returns without calling alRecibir.
        val datos = Pb.bytes(Pb.bytes(pb, 2) ?: return, 4) ?: return
        var puerto = 0L
        var carga = ByteArray(0)
        // The port must come from a varint field 1 and the payload from a length-delimited field
        // 2; a missing port stays 0 and is ignored.
        Pb.campos(datos) { n, v, d -> if (n == 1 && d == null) puerto = v; if (n == 2 && d != null) carga = d }
        if (puerto == PUERTO_PRIVADO) alRecibir(carga)
    }

    /**
     * Locking on the stream keeps frames written by enviar and by the loop from interleaving.
     */
    private fun escribir(sal: OutputStream, pb: ByteArray) = synchronized(sal) { sal.write(TramaMalla.codificar(pb)); sal.flush() }

    /**
     * nextInt gives 0 to Int.MAX_VALUE - 2, so the result is 1 to Int.MAX_VALUE - 1.
     */
    private fun noCero(): Int = azar.nextInt(Int.MAX_VALUE - 1) + 1

    companion object {
        const val MAX_CARGA = 233
        private const val PUERTO_PRIVADO = 256L
    }
}

/** Trama del stream API: 0x94 0xC3, longitud de 16 bits big-endian, protobuf. */
internal object TramaMalla {
    private const val MAX = 512

    fun codificar(pb: ByteArray): ByteArray =
        byteArrayOf(0x94.toByte(), 0xC3.toByte(), (pb.size shr 8).toByte(), pb.size.toByte()) + pb

    /** La siguiente trama (resincroniza, salta las de más de 512 bytes); null al final, aun a media trama. */
    fun leer(input: InputStream): ByteArray? {
        var previo = -1
        while (true) {
            val b = input.read()
            if (b < 0) return null
            // Scans until 0x94 is followed by 0xC3; resetting previo afterwards keeps the length
            // bytes from starting another match.
            if (previo != 0x94 || b != 0xC3) { previo = b; continue }
            previo = -1
            // If either read hits end of stream the OR is negative, which the next check catches.
            val n = (input.read() shl 8) or input.read()
            if (n < 0) return null
            // Scanning resumes right after the header, so the oversized body is searched for the
            // next start marker.
            if (n > MAX) continue
            // A short read at end of stream gives null instead of a partial body.
            return input.readNBytes(n).takeIf { it.size == n }
        }
    }
}

/** Lo justo de protobuf. */
internal object Pb {
    /** [f](número, valor varint/fixed, bytes si es delimitado) por campo; lanza si está mal formado. */
    fun campos(b: ByteArray, f: (Int, Long, ByteArray?) -> Unit) {
        var i = 0
        fun varint(): Long {
            var v = 0L
            // Each byte adds its low 7 bits at shift s; a byte with the top bit clear is
            // non-negative as a signed byte and ends the value. More than 10 bytes is an error,
            // and running past the end throws.
            for (s in 0..63 step 7) b[i++].toLong().let { v = v or ((it and 0x7F) shl s); if (it >= 0) return v }
            error("varint")
        }
        // Little-endian: bytes 01 00 00 00 give 1.
        fun fijo(n: Int): Long = (0 until n).fold(0L) { v, k -> v or ((b[i + k].toLong() and 0xFF) shl 8 * k) }.also { i += n }
        while (i < b.size) {
            val tag = varint()
            // The low 3 bits of the tag pick the wire type; groups (3, 4) and any other type
            // throw.
            val num = (tag ushr 3).toInt()
            when ((tag and 7).toInt()) {
                0 -> f(num, varint(), null)
                1 -> f(num, fijo(8), null)
                // The length must fit in what remains, so a truncated field throws instead of
                // copying past the end.
                2 -> varint().let { n -> require(n in 0..b.size - i); f(num, 0, b.copyOfRange(i, i + n.toInt())); i += n.toInt() }
                5 -> f(num, fijo(4), null)
                else -> error("tipo $tag")
            }
        }
    }

    fun bytes(b: ByteArray, num: Int): ByteArray? {
        var r: ByteArray? = null
        campos(b) { n, _, d -> if (n == num && d != null) r = d }
        return r
    }

    class Escritor {
        private val o = ByteArrayOutputStream()
        private fun v(x: Long) {
            var y = x
            // Writes 7 bits at a time with the continuation bit set, so 300 becomes AC 02; ushr
            // makes negative values end after 10 bytes.
            while (y and 0x7FL.inv() != 0L) { o.write((y and 0x7F or 0x80).toInt()); y = y ushr 7 }
            o.write(y.toInt())
        }
        fun varint(num: Int, x: Long) = apply { v(num.toLong() shl 3); v(x) }
        /**
         * Wire type 5 with the int in little-endian order; write keeps only the low 8 bits of each
         * shifted value.
         */
        fun fijo32(num: Int, x: Int) = apply { v((num.toLong() shl 3) or 5); repeat(4) { o.write(x ushr 8 * it) } }
        fun bytes(num: Int, d: ByteArray) = apply { v((num.toLong() shl 3) or 2); v(d.size.toLong()); o.write(d) }
        fun listo(): ByteArray = o.toByteArray()
    }
}
