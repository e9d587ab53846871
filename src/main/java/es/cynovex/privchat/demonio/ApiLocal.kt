package es.cynovex.privchat.demonio

import es.cynovex.p2pmsg.Registro
import es.cynovex.p2pmsg.crypto.CryptoPrimitives
import org.json.JSONException
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.StandardProtocolFamily
import java.net.UnixDomainSocketAddress
import java.nio.ByteBuffer
import java.nio.channels.ServerSocketChannel
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.attribute.PosixFileAttributeView
import java.nio.file.attribute.PosixFilePermissions
import java.nio.file.attribute.UserPrincipalNotFoundException
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList

private const val TAG = "ApiLocal"

/**
 * API local del demonio: JSON por línea sobre un socket Unix o sobre TCP
 * loopback con token.
 *
 * Seguridad, por capas:
 *  - **Unix**: el fichero del socket queda en `0600` y, con `--api-grupo`, se le
 *    cambia el grupo y pasa a `0660`. El directorio del socket se cierra antes
 *    a `0700`, salvo si es el directorio común de temporales.
 *  - **TCP**: credencial obligatoria en el primer mensaje de cada conexión,
 *    comparada en tiempo constante contra un token de 32 bytes generado en el
 *    primer arranque y guardado en un fichero `0600`.
 */
class ApiLocal(
    private val despacho: (op: String, peticion: JSONObject, conexion: Conexion) -> JSONObject,
    private val socket: Path?,
    private val tcpPuerto: Int?,
    private val ficheroToken: File?,
    private val grupo: String? = null,
) {
    /** Una conexión por cliente; sirve para emitir eventos a las suscritas. */
    inner class Conexion (
        private val canal: SocketChannel,
        private val etiqueta: String,
    ) {
        private val cerrojo = Any()
        /**
         * allocate() followed by flip() leaves the buffer empty (limit 0), so the first leerLinea
         * call goes straight to reading from the channel.
         */
        private val entrada = ByteBuffer.allocate(8192).flip()
        private val acumulado = ByteArrayOutputStream()

        /** Solo las conexiones suscritas reciben los eventos de [emitir]. */
        @Volatile
        var suscrita = false

        /**
         * Responses from atender and events from emitir can arrive on different threads. The lock
         * keeps their bytes from interleaving. The loop is there because one write may send only
         * part of the buffer.
         */
        fun enviar(obj: JSONObject) {
            val bytes = (obj.toString() + "\n").toByteArray(Charsets.UTF_8)
            val b = ByteBuffer.wrap(bytes)
            synchronized(cerrojo) { while (b.hasRemaining()) canal.write(b) }
        }

        fun cerrar() {
            runCatching { canal.close() }
            conexiones.remove(this)
        }

        /** Bombea peticiones hasta que el cliente se va o para el demonio. */
        internal fun atender() {
            try {
                while (!parando) {
                    val linea = leerLinea() ?: return
                    if (linea.isBlank()) continue
                    enviar(responder(linea))
                }
            } catch (e: Exception) {
                if (!parando) Registro.i(TAG, "Conexion $etiqueta cerrada: ${e.javaClass.simpleName}")
            } finally {
                cerrar()
            }
        }

        private fun responder(linea: String): JSONObject {
            val peticion = try {
                JSONObject(linea)
            } catch (_: JSONException) {
                return JSONObject().put("ok", false).put("error", "json_invalido")
            }
            val id = peticion.opt("id")                            // se repite, para correlar
            val op = peticion.optString("op", "")
            // "ok" is put last, so it overrides any "ok" key that the dispatch result carries.
            fun envolver(resultado: JSONObject) = JSONObject().apply {
                if (id != null) put("id", id)
                resultado.keys().forEach { put(it, resultado.get(it)) }
                put("ok", true)
            }
            if (op.isEmpty()) {
                return JSONObject().apply {
                    if (id != null) put("id", id)
                    put("ok", false).put("error", "sin_op")
                }
            }
            return try {
                envolver(despacho(op, peticion, this))
            } catch (e: ErrorApi) {
                JSONObject().apply {
                    if (id != null) put("id", id)
                    put("ok", false).put("error", e.codigo)
                    if (e.detalle != null) put("detalle", e.detalle)
                }
            } catch (e: Exception) {
                // Al cliente solo va el nombre de la excepción, no su mensaje.
                Registro.w(TAG, "Operacion $op fallida", e)
                JSONObject().apply {
                    if (id != null) put("id", id)
                    put("ok", false).put("error", "interno").put("detalle", e.javaClass.simpleName)
                }
            }
        }

        /** Línea JSON (sin el `\n`), o `null` al cerrarse el canal. */
        internal fun leerLinea(
            tope: Int = MAX_LINEA,
        ): String? {
            while (true) {
                while (entrada.hasRemaining()) {
                    val b = entrada.get()
                    if (b == '\n'.code.toByte()) {
                        return String(acumulado.toByteArray(), Charsets.UTF_8).also { acumulado.reset() }
                    }
                    acumulado.write(b.toInt())
                    // The size is checked after each byte. A line of exactly tope bytes plus its
                    // newline is accepted, while tope + 1 bytes throws IllegalStateException. That
                    // exception ends the connection in atender and rejects the token in TCP.
                    if (acumulado.size() > tope) error("linea de mas de $tope bytes")
                }
                entrada.clear()
                val n = canal.read(entrada)
                entrada.flip()
                if (n < 0) {
                    // At end of stream, a final line with no trailing newline is still returned.
                    // The next call reads -1 again with nothing accumulated and returns null.
                    if (acumulado.size() == 0) return null
                    return String(acumulado.toByteArray(), Charsets.UTF_8).also { acumulado.reset() }
                }
            }
        }
    }

    /**
     * 16 * 1024 * 1024 = 16,777,216 bytes per request line.
     */
    private val MAX_LINEA = 16 * 1024 * 1024
    /** Longitud máxima aproximada, en bytes, de la ruta del socket. */
    private val MAX_RUTA_SOCKET = 100
    private val conexiones = CopyOnWriteArrayList<Conexion>()
    private val servidores = mutableListOf<ServerSocketChannel>()
    private val hilos = mutableListOf<Thread>()
    @Volatile private var parando = false

    fun arrancar() {
        socket?.let { arrancarUnix(it) }
        tcpPuerto?.let { arrancarTcp(it) }
        // This throws only when both socket and tcpPuerto are null, because then no server was
        // opened.
        require(servidores.isNotEmpty()) { "La API necesita un socket Unix o un puerto TCP" }
    }

    private fun arrancarUnix(ruta: Path) {
        // Se comprueba la longitud de la ruta antes del bind.
        val bytes = ruta.toAbsolutePath().toString().toByteArray(Charsets.UTF_8).size
        // The count is in UTF-8 bytes of the absolute path, so non-ASCII characters count more
        // than once.
        require(bytes <= MAX_RUTA_SOCKET) {
            "La ruta del socket mide $bytes bytes y el sistema admite ~$MAX_RUTA_SOCKET: usa --socket con una ruta corta"
        }
        // A file left at the path by an earlier run would make the bind fail.
        Files.deleteIfExists(ruta)
        // El directorio del socket se cierra a 0700, salvo si es el directorio
        // común de temporales, que es compartido.
        val directorio = ruta.toAbsolutePath().parent
        if (directorio != null && !Files.isSameFile(directorio, Paths.get(System.getProperty("java.io.tmpdir")))) {
            runCatching { Files.setPosixFilePermissions(directorio, PosixFilePermissions.fromString("rwx------")) }
                .onFailure { Registro.w(TAG, "No se pudo cerrar a 0700 el directorio del socket: ${it.message}") }
        }
        val servidor = ServerSocketChannel.open(StandardProtocolFamily.UNIX)
        servidor.bind(UnixDomainSocketAddress.of(ruta))
        // Until this runs, the socket exists with default permissions. The 0700 directory above
        // covers that window.
        runCatching { Files.setPosixFilePermissions(ruta, PosixFilePermissions.fromString("rw-------")) }
            .onFailure { Registro.w(TAG, "No se pudieron fijar los permisos 0600 del socket: ${it.message}") }
        // Unlike the 0600 step, failures here throw and stop startup.
        if (grupo != null) {
            // Con grupo, el socket pasa a 0660 para los miembros de ese grupo.
            val vista = Files.getFileAttributeView(ruta, PosixFileAttributeView::class.java)
                ?: throw IllegalArgumentException("--api-grupo necesita un sistema de ficheros POSIX")
            val g = try {
                ruta.fileSystem.userPrincipalLookupService.lookupPrincipalByGroupName(grupo)
            } catch (_: UserPrincipalNotFoundException) {
                throw IllegalArgumentException("--api-grupo: el grupo '$grupo' no existe")
            }
            vista.setGroup(g)
            Files.setPosixFilePermissions(ruta, PosixFilePermissions.fromString("rw-rw----"))
        }
        servidores += servidor
        aceptar(servidor, "unix", autenticar = null)
        Registro.i(TAG, "API en $ruta")
    }

    private fun arrancarTcp(puerto: Int) {
        val fichero = ficheroToken ?: error("La API por TCP exige fichero de token")
        val token = tokenOCrear(fichero)
        val servidor = ServerSocketChannel.open()
        // The API binds only to loopback, so it is not reachable from other hosts.
        servidor.bind(InetSocketAddress("127.0.0.1", puerto))
        servidores += servidor
        // Invalid JSON or a missing field gives "". That never matches, because a loaded token has
        // at least 32 characters.
        aceptar(servidor, "tcp") { primera ->
            val enviado = runCatching { JSONObject(primera).optString("token", "") }.getOrDefault("")
            // Tiempo constante: el token es el secreto que abre la API.
            MessageDigest.isEqual(enviado.toByteArray(Charsets.UTF_8), token.toByteArray(Charsets.UTF_8))
        }
        Registro.i(TAG, "API por TCP en 127.0.0.1:$puerto (con token)")
    }

    private fun aceptar(
        servidor: ServerSocketChannel,
        etiqueta: String,
        autenticar: ((String) -> Boolean)?,
    ) {
        // parar closes the server, so accept throws and this loop ends. With parando set, nothing
        // is logged.
        val hilo = Thread({
            while (!parando) {
                val canal = try {
                    servidor.accept()
                } catch (e: Exception) {
                    if (!parando) Registro.w(TAG, "accept fallido en $etiqueta", e)
                    return@Thread
                }
                val conexion = Conexion(canal, etiqueta)
                // The connection is registered before authentication so that parar also closes
                // pending ones. emitir skips it until it is subscribed.
                conexiones += conexion
                Thread({
                    // En TCP la PRIMERA línea es el token, antes que cualquier
                    // operación: sin ella no hay sesión.
                    if (autenticar != null) {
                        // The 4096-byte cap bounds what an unauthenticated client can make the
                        // server buffer. Any read error counts as a rejection.
                        val primera = runCatching { conexion.leerLinea(tope = 4096) }.getOrNull()
                        if (primera == null || !autenticar(primera)) {
                            Registro.w(TAG, "Conexion TCP rechazada: token invalido")
                            conexion.cerrar()
                            return@Thread
                        }
                    }
                    // The same buffer is reused after the token line, so requests sent right
                    // behind the token are kept.
                    conexion.atender()
                }, "api-$etiqueta").apply { isDaemon = true }.start()
            }
        }, "api-accept-$etiqueta").apply { isDaemon = true }
        hilo.start()
        hilos += hilo
    }

    /** Envía un evento a las conexiones suscritas; la que falle al escribir se cierra. */
    fun emitir(evento: JSONObject) {
        // Iteration is over a snapshot, so cerrar removing entries during the loop is allowed.
        for (c in conexiones) {
            if (!c.suscrita) continue
            runCatching { c.enviar(evento) }.onFailure { c.cerrar() }
        }
    }

    fun parar() {
        // This is set before closing anything, so the exceptions that the closes cause are not
        // logged as failures.
        parando = true
        servidores.forEach { runCatching { it.close() } }
        conexiones.forEach { it.cerrar() }
        socket?.let { runCatching { Files.deleteIfExists(it) } }
    }

    /** Token de 32 bytes en hex, creado una vez y guardado `0600`. */
    private fun tokenOCrear(fichero: File): String {
        if (fichero.isFile) {
            // trim() removes the newline written when the token was created.
            val leido = fichero.readText().trim()
            require(leido.length >= 32) {
                "El token de ${fichero.name} mide ${leido.length} caracteres; borralo para generar otro"
            }
            return leido
        }
        // 32 bytes become 64 lowercase hex characters. Negative bytes still format as two digits,
        // for example -1 becomes "ff".
        val token = CryptoPrimitives.randomBytes(32).joinToString("") { "%02x".format(it) }
        fichero.writeText(token + "\n")
        runCatching { Files.setPosixFilePermissions(fichero.toPath(), PosixFilePermissions.fromString("rw-------")) }
        return token
    }
}
