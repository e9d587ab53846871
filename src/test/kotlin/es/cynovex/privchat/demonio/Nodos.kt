package es.cynovex.privchat.demonio

import java.io.File
import java.net.UnixDomainSocketAddress
import java.nio.channels.SocketChannel
import java.util.concurrent.TimeUnit
import org.json.JSONObject

const val PASS = "una passphrase de prueba bastante larga"

/** Un bot en marcha dentro de la prueba, montado como lo monta `Cli.run`: bot, operaciones y API. */
class NodoPrueba(
    val dir: File,
    buzon: Boolean = false,
    maxContactos: Int = 1000,
    relleno: Boolean = false,
) : AutoCloseable {
    val bot = ServiciosBot(dir, PASS.toCharArray(), maxContactos = maxContactos, relleno = relleno, buzonEnCasa = buzon)
    private val ops = Operaciones(bot, Cli.VERSION)
    private val api = ApiLocal({ o, q, c -> ops.ejecutar(o, q, c) }, File(dir, "api.sock").toPath(), null, null)
        .also { bot.alEvento = { ev -> it.emitir(ev) } }

    init {
        bot.arrancar()
        api.arrancar()
    }

    fun conectar() = Cli.Conexion(SocketChannel.open(UnixDomainSocketAddress.of(File(dir, "api.sock").toPath())))

    /** Una petición a la API; devuelve la respuesta entera (con `ok`). */
    fun api(op: String, campos: JSONObject = JSONObject()): JSONObject = conectar().use { it.llamar(campos.put("op", op).put("id", 1)) }

    /** Como [api], pero exige `ok`. */
    fun ok(op: String, campos: JSONObject = JSONObject()): JSONObject =
        api(op, campos).also { check(it.optBoolean("ok")) { "$op: $it" } }

    val peerId get() = bot.identity.peerId

    override fun close() {
        api.parar()
        bot.parar()
    }

    companion object {
        fun crear(dir: File, buzon: Boolean = false, maxContactos: Int = 1000, relleno: Boolean = false): NodoPrueba {
            ServiciosBot.inicializar(dir.also { it.mkdirs() }, PASS.toCharArray(), 1024)
            return NodoPrueba(dir, buzon, maxContactos, relleno)
        }
    }
}

/** Espera hasta [ms] a que [cond] se cumpla. */
fun esperar(ms: Long = 15_000, cond: () -> Boolean): Boolean {
    val fin = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < fin) {
        if (cond()) return true
        Thread.sleep(100)
    }
    return cond()
}

/** El programa como lo arranca un usuario: el lanzador `privchat-bot`, con [entrada] por la entrada estándar. */
fun cli(vararg args: String, entrada: String? = null, entorno: Map<String, String> = emptyMap()): Pair<Int, String> {
    val pb = ProcessBuilder(listOf(File("privchat-bot").absolutePath) + args).redirectErrorStream(true)
    pb.environment().putAll(entorno)
    val p = pb.start()
    p.outputStream.use { s -> entrada?.let { s.write(it.toByteArray()) } }
    val salida = p.inputStream.bufferedReader().readText()
    p.waitFor(60, TimeUnit.SECONDS)
    return p.exitValue() to salida
}

/** Un objeto JSON con estos campos. */
fun campos(vararg c: Pair<String, Any?>) = JSONObject().apply { c.forEach { (k, v) -> put(k, v) } }

/** [quien] añade una invitación nueva de [a]: quedan contactos. */
fun emparejar(a: NodoPrueba, quien: NodoPrueba) {
    quien.ok("contacto.anadir", campos("invitacion" to a.ok("invitacion.crear").getString("texto"), "nombre" to "n"))
}

private val demonios = mutableListOf<Process>()

/** Para los demonios que arrancó [demonio]: una prueba lo llama al final, pase lo que pase. */
fun pararDemonios() = demonios.onEach { it.destroy(); it.waitFor() }.clear()

/** `run` en segundo plano con el lanzador; listo cuando aparece su socket. */
fun demonio(dir: File, vararg args: String, entorno: Map<String, String> = emptyMap()): Process {
    val cred = File(dir.parentFile, "cred").apply { writeText(PASS) }
    val pb = ProcessBuilder(listOf(File("privchat-bot").absolutePath, "--datos", dir.path, "--credencial", cred.path) + args + "run")
        .redirectErrorStream(true).redirectOutput(File(dir.parentFile, "${dir.name}.log"))
    pb.environment().putAll(entorno)
    return pb.start().also { p -> demonios += p; check(esperar { File(dir, "api.sock").exists() || !p.isAlive }) }
}

/** Una orden de cliente contra el demonio de [dir], como JSON. */
fun cliente(dir: File, vararg args: String): JSONObject = JSONObject(cli("--datos", dir.path, *args).second)
