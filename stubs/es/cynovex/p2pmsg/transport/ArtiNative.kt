// STAND-IN for the JNI binding to the native arti (Tor) library, which cannot be had here.
// An onion service is a loopback HTTP server registered under its onion name in a directory shared
// by the nodes of this machine ($PRIVCHAT_TOR_DIR, by default <tmp>/privchat-tor); a request to an
// onion looks that name up there. Two directories are two networks that cannot reach each other.
package es.cynovex.p2pmsg.transport

import com.sun.net.httpserver.HttpServer
import es.cynovex.p2pmsg.Registro
import es.cynovex.privchat.demonio.OnionPrevisto
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

object ArtiNative {
    private const val TAG = "arti"
    private val servicios = ConcurrentHashMap<String, HttpServer>()

    private val directorio: File
        get() = File(System.getenv("PRIVCHAT_TOR_DIR") ?: File(System.getProperty("java.io.tmpdir"), "privchat-tor").path)

    fun load(): Boolean = true

    /** Publica el servicio de la semilla Ed25519 [semilla]; cada petición va a [manejador]. Devuelve su onion. */
    fun publicar(semilla: ByteArray, manejador: (String, ByteArray) -> ByteArray): String {
        val onion = OnionPrevisto.deSemilla(semilla)
        retirar(onion)
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "arti-$onion").apply { isDaemon = true } }
        http.createContext("/") { x ->
            val respuesta = runCatching { manejador(x.requestURI.toString(), x.requestBody.readBytes()) }
                .onFailure { Registro.w(TAG, "peticion a $onion fallida", it) }.getOrNull()
            x.sendResponseHeaders(if (respuesta != null) 200 else 500, if (respuesta == null || respuesta.isEmpty()) -1 else respuesta.size.toLong())
            respuesta?.let { x.responseBody.write(it) }
            x.close()
        }
        http.start()
        directorio.mkdirs()
        File(directorio, onion).writeText(http.address.port.toString())
        servicios[onion] = http
        Registro.i(TAG, "servicio publicado: $onion")
        return onion
    }

    fun retirar(onion: String) {
        servicios.remove(onion)?.let {
            File(directorio, onion).delete()
            it.stop(0)
            Registro.i(TAG, "servicio retirado: $onion")
        }
    }

    /** Manda [cuerpo] a [ruta] de [onion] y devuelve la respuesta; [IOException] si no se llega. */
    fun pedir(onion: String, ruta: String, cuerpo: ByteArray): ByteArray {
        val puerto = File(directorio, onion).takeIf { it.isFile }?.readText()?.trim()?.toIntOrNull()
            ?: throw IOException("onion inalcanzable: $onion")
        val c = URL("http://127.0.0.1:$puerto$ruta").openConnection() as HttpURLConnection
        c.connectTimeout = 5_000
        c.readTimeout = 30_000
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(cuerpo) }
        if (c.responseCode != 200) throw IOException("$onion respondio ${c.responseCode}")
        return c.inputStream.use { it.readBytes() }
    }
}
