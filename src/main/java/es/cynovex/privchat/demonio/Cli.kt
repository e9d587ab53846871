/*
 * Command-line entry point for a headless PrivChat node, which runs in one of three modes:
 * directory commands, the daemon itself, or a client of that daemon. `main` parses global options
 * into `Opciones`, wherever they appear, and sends the first leftover token to a handler. `init`,
 * `passphrase`, `copia-seguridad`, `restaurar` and `destruir` act directly on the data directory.
 * `run` builds `ServiciosBot`, `Operaciones` and `ApiLocal`, wires bot events into the API, and
 * blocks until a shutdown hook stops both. Every other order goes through `construir`, which
 * builds one JSON request and a response handler. `conectar` and `Conexion` then send that request
 * as a newline-delimited line over the Unix socket, or over loopback TCP after a token line.
 */
package es.cynovex.privchat.demonio

import es.cynovex.p2pmsg.Registro
import es.cynovex.p2pmsg.SumideroConsola
import es.cynovex.p2pmsg.storage.IdentidadDeVersionAnterior
import es.cynovex.p2pmsg.storage.SelladoPassphrase
import es.cynovex.p2pmsg.transport.ArtiNative
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.UnixDomainSocketAddress
import java.nio.channels.Channels
import java.nio.channels.SocketChannel
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import java.security.Security
import kotlin.system.exitProcess
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.json.JSONObject

/**
 * Orquestador y cliente de la API.
 *
 * Sin demonio: `init`, `passphrase`, `copia-seguridad`, `restaurar` y `destruir`, que trabajan sobre
 * el directorio y no sobre un bot en marcha. Con demonio: `run` (el bot) y todo lo demás (el CLIENTE),
 * que habla con él por el socket de la API.
 */
object Cli {

    /**
     * Printed in the daemon's startup banner and passed to `Operaciones`, so the API sees the same
     * version as the binary.
     */
    const val VERSION = "2.17.0"

    /**
     * Raw string, so `${'$'}` is needed to print a literal dollar sign in the environment variable
     * names rather than start a template.
     */
    private const val AYUDA = """privchat-bot — un nodo PrivChat sin pantalla (docs/diseno-bots.md)

Uso: privchat-bot [opciones] <orden> [argumentos]

Opciones:
  --datos DIR          directorio del bot (por defecto ./privchat-bot o ${'$'}PRIVCHAT_BOT_DATOS)
  --credencial FICHERO passphrase en un fichero 0600 (si no, ${'$'}CREDENTIALS_DIRECTORY/passphrase o la consola)
  --verboso            registro detallado, incluidos los de arti (nunca en produccion)
  --api-tcp PUERTO     ademas del socket Unix, API en 127.0.0.1:PUERTO con token (api.token)
  --socket RUTA        ruta del socket de la API (por defecto DIR/api.sock)
  --retencion-dias N   dias que vive un mensaje entrante sin confirmar (7; maximo 30)
  --sin-relleno        apaga el trafico de relleno (encendido por defecto, como en la app)
  --max-contactos N    tope de contactos que aceptan las invitaciones publicas (1000)
  --api-grupo GRUPO    el socket tambien lo abre ese grupo del sistema (0660 en vez de 0600)
  --buzon              hace de Buzón de su dueño en la red local de casa (docs/diseno-buzon.md)
  --bluetooth          con --buzon, también por Bluetooth LE (solo Linux, BlueZ): anuncia a la calle que hay un PrivChat
  --malla PUERTO       la malla LoRa (docs/diseno-meshtastic.md): un nodo Meshtastic por USB (/dev/ttyACM0, COM4) o por TCP (host:4403);
                       los textos salen por radio cuando Tor no entrega

Sin demonio (piden la passphrase):
  init [--memoria-kib N] [--passphrase-generada]   crea el bot: sello, identidad, prekeys, base
  passphrase cambiar                               re-sella con otra passphrase
  copia-seguridad DESTINO.zip                      lo sellado y la base (nunca clonar: solo restaurar)
  restaurar ORIGEN.zip                             a un directorio de datos vacio
  destruir --si                                    borrado total, irreversible

Demonio:
  run                                              arranca y se queda

Cliente (hablan con el demonio por el socket):
  estado
  invitacion crear ETIQUETA [--publica] [--png FICHERO] | listar | revocar ID | borrar ID
  contacto listar | anadir INVITACION NOMBRE | renombrar PEER NOMBRE | borrar PEER
  verificacion codigo [--png FICHERO] | comprobar PEER CODIGO
  mensaje enviar PEER TEXTO | estado ID | confirmar ID | escuchar [--reponer]
  adjunto enviar PEER FICHERO | leer ID DESTINO
  canal crear NOMBRE [DESCRIPCION] | listar | publicar ID TEXTO | publicar-foto ID FICHERO [PIE]
        invitacion ID [--png FICHERO] | recortar ID N | borrar ID
  buzon invitar | estado                           emparejar el Buzón con su dueño (el texto se pega en el teléfono), y qué guarda
  api OP [JSON]                                    una operacion cruda, para programas
"""

    @JvmStatic
    fun main(args: Array<String>) {
        // BouncyCastle en primera posición, en lugar del que hubiera registrado.
        Security.removeProvider("BC")
        // Position 1 is the highest priority, so lookups that name no provider resolve to
        // BouncyCastle first.
        Security.insertProviderAt(BouncyCastleProvider(), 1)
        // Non-option tokens, in order; `resto[0]` becomes the order and the rest its arguments.
        val resto = ArrayList<String>()
        val op = Opciones()
        // Options are recognised anywhere in `args`, even after the order, so `mensaje enviar P
        // hola --verboso` turns on verbose logging instead of sending that word. `return` inside
        // this inline `run` leaves `main` itself.
        run {
            var i = 0
            while (i < args.size) {
                val a = args[i++]
                // Each option that takes a value consumes the next token with `i++`; a missing or
                // non-numeric value exits with code 2 through `fallo`.
                when (a) {
                    "--datos" -> op.datos = File(args.getOrNull(i++) ?: fallo("--datos necesita un directorio"))
                    "--credencial" ->
                        op.credencial = File(args.getOrNull(i++) ?: fallo("--credencial necesita un fichero"))

                    "--verboso" -> op.verboso = true
                    "--api-tcp" ->
                        op.apiTcp = args.getOrNull(i++)?.toIntOrNull() ?: fallo("--api-tcp necesita un puerto")

                    "--socket" ->
                        op.socket = File(args.getOrNull(i++) ?: fallo("--socket necesita una ruta"))

                    "--retencion-dias" ->
                        op.retencionDias =
                            args.getOrNull(i++)?.toIntOrNull()
                                ?.coerceIn(1, 30)
                                ?: fallo("--retencion-dias necesita un numero")

                    "--sin-relleno" -> op.relleno = false
                    "--max-contactos" ->
                        op.maxContactos =
                            (
                                args.getOrNull(i++)?.toIntOrNull()
                                    ?: fallo("--max-contactos necesita un numero")
                            ).coerceAtLeast(0)

                    "--api-grupo" ->
                        op.apiGrupo =
                            args.getOrNull(i++) ?: fallo("--api-grupo necesita un grupo")

                    "--buzon" -> op.buzon = true
                    "--bluetooth" -> op.bluetooth = true
                    "--malla" ->
                        op.malla =
                            args.getOrNull(i++)
                                ?: fallo("--malla necesita un puerto (/dev/ttyACM0, COM4) o host:puerto", codigo = 2)

                    "-h", "--help" -> return println(AYUDA)
                    // Only as the order: after it, "ayuda" is an argument, such as a message's text.
                    "ayuda" -> if (resto.isEmpty()) return println(AYUDA) else resto.add(a)
                    else -> resto.add(a)
                }
            }
        }
        // Logging is configured only after parsing, because `--verboso` may come anywhere on the
        // line; without it only AVISO and above are shown.
        Registro.sumidero = SumideroConsola(if (op.verboso) Registro.Nivel.INFO else Registro.Nivel.AVISO)
        // Neither an order nor `ayuda` was given (for example, only options), so the help text is
        // printed and the program exits normally.
        if (resto.isEmpty()) return println(AYUDA)
        val orden = resto[0]
        // The catches below turn expected failures from any branch into one-line messages with
        // exit code 2, instead of stack traces.
        try {
            when (orden) {
                // Sin demonio: trabajan sobre el directorio.
                "init" -> init(op, resto.drop(1))
                "passphrase" -> passphrase(op, resto.drop(1))
                "copia-seguridad" ->
                    copiaSeguridad(op, resto.getOrNull(1) ?: fallo("copia-seguridad DESTINO.zip"))

                "restaurar" ->
                    restaurar(op, resto.getOrNull(1) ?: fallo("restaurar ORIGEN.zip"))

                "destruir" -> destruir(op, resto.drop(1))
                // El demonio.
                "run" -> run(op)
                // El CLIENTE: habla con el demonio. La passphrase no la pide.
                else -> cliente(op, resto)
            }
        } catch (e: SelladoPassphrase.PassphraseIncorrecta) {
            fallo("passphrase incorrecta")
        } catch (e: SelladoPassphrase.SelloAusente) {
            // The sealed file is absent, which usually means the wrong `--datos` directory or a
            // bot that was never initialised.
            fallo("no hay ningun bot en ${op.datos}: usa `init`")
        } catch (e: IllegalArgumentException) {
            // Argument errors raised deeper in the code are shown through their own message text.
            fallo(e.message ?: e.toString())
        }
    }

    /**
     * Prints to stderr with the program prefix and ends the JVM. The `Nothing` return type lets
     * calls sit after `?:` and inside `ifBlank` as if they were values.
     */
    private fun fallo(
        msg: String,
        codigo: Int = 2,
    ): Nothing {
        System.err.println("privchat-bot: $msg")
        exitProcess(codigo)
    }

    /**
     * Creates a new bot. Its own flags are parsed separately from the global ones, and any unknown
     * token is an error.
     */
    private fun init(
        op: Opciones,
        args: List<String>,
    ) {
        // The default memory is 262144 KiB (256 MiB) and is passed unchanged to
        // `ServiciosBot.inicializar`; `--memoria-kib` replaces it with no bounds check here.
        var memoria = 256 * 1024
        var generada = false
        run {
            var i = 0
            while (i < args.size) {
                when (val a = args[i++]) {
                    "--memoria-kib" ->
                        memoria = args.getOrNull(i++)?.toIntOrNull() ?: fallo("--memoria-kib N")

                    "--passphrase-generada" -> generada = true
                    else -> fallo("init no entiende $a")
                }
            }
        }
        // Checked before any passphrase is asked for, so an existing bot is never overwritten and
        // no prompt is wasted.
        if (SelladoPassphrase.existe(op.datos)) fallo("ya hay un bot en ${op.datos}")
        // Precedence: a credential file first, then `--passphrase-generada`, then an interactive
        // prompt. The generated one is shown exactly once, on stdout.
        val p =
            when {
                op.credencial != null -> Passphrase.obtener(op.credencial)
                generada -> {
                    val g = Passphrase.generar()
                    println("Passphrase generada (guardala: no se vuelve a ense\u00f1ar y no hay forma de recuperarla):")
                    println("  $g")
                    g.toCharArray()
                }
                else -> Passphrase.pedirNueva()
            }
        // Counts characters, not bytes: a 19-character phrase is rejected even if it is longer in
        // UTF-8.
        if (p.size < 20) fallo("la passphrase debe tener al menos 20 caracteres (sin Keystore, es toda la defensa: docs/diseno-bots.md §5.2)")
        // `mkdirs` may create parents as well; only the final directory is then restricted to the
        // owner.
        op.datos.mkdirs()
        // Solo el dueño entra en el directorio; si el sistema no lo admite, se sigue igual.
        runCatching { Files.setPosixFilePermissions(op.datos.toPath(), PosixFilePermissions.fromString("rwx------")) }
        // `id` supplies the peer id and bundle fingerprint shown to the operator; the onion
        // address does not exist yet at this point.
        val id = ServiciosBot.inicializar(op.datos, p, memoria)
        println("Bot creado en ${op.datos.absolutePath}")
        println("  peer_id: ${id.peerId}")
        println("  huella:  ${id.publicBundle().fingerprint()}")
        println("La direccion onion aparece en `estado` tras el primer `run` con Tor en linea.")
    }

    /**
     * Only the subcommand `cambiar` is accepted. The current phrase may come from `--credencial`,
     * but the new one is always typed at the console.
     */
    private fun passphrase(
        op: Opciones,
        args: List<String>,
    ) {
        if (args.firstOrNull() != "cambiar") fallo("passphrase cambiar")
        val vieja = Passphrase.obtener(op.credencial, "Passphrase actual: ")
        val nueva = Passphrase.pedirNueva()
        // The same 20-character minimum as `init`, checked before `cambiarPassphrase` so the seal
        // is never rewritten with a short phrase.
        if (nueva.size < 20) fallo("la passphrase nueva debe tener al menos 20 caracteres")
        ServiciosBot.cambiarPassphrase(op.datos, vieja, nueva)
        println("Passphrase cambiada. Si el bot corre como servicio, actualiza su credencial y reinicialo.")
    }

    private fun copiaSeguridad(
        op: Opciones,
        destino: String,
    ) {
        // Refuses to write a zip when there is no sealed file, so an empty copy cannot be mistaken
        // for a backup.
        if (!SelladoPassphrase.existe(op.datos)) fallo("no hay ningun bot en ${op.datos}")
        val zip = File(destino)
        // Opening the stream creates or truncates `destino` at once; `use` closes the zip and
        // writes its central directory even if an entry fails.
        java.util.zip.ZipOutputStream(zip.outputStream()).use { z ->
            fun meter(
                f: File,
                nombre: String,
            ) {
                // Entry names are paths relative to the data directory (for example `dir/name`),
                // which is what `restaurar` resolves against its target directory.
                z.putNextEntry(java.util.zip.ZipEntry(nombre))
                f.inputStream().use { it.copyTo(z) }
                z.closeEntry()
            }
            // Only the listed top-level files are copied, and any that are absent are skipped
            // without a message.
            for (n in ServiciosBot.FICHEROS_COPIA) File(op.datos, n).let { if (it.isFile) meter(it, n) }
            for (d in ServiciosBot.DIRECTORIOS_COPIA) {
                // Only regular files directly inside each listed directory are copied;
                // subdirectories are not walked. A missing directory yields null and adds nothing.
                File(op.datos, d).listFiles()?.filter { it.isFile }?.forEach { meter(it, "$d/${it.name}") }
            }
        }
        println("Copia en ${zip.absolutePath}: lo sellado y la base, nada de Tor ni de la API.")
        println("AVISO: una copia es para RESTAURAR, nunca para clonar. Dos nodos con la misma identidad")
        println("son dos ratchets divergiendo sobre las mismas sesiones y dos onions peleando por los HSDir.")
    }

    /**
     * Unpacks a backup into an empty data directory. The emptiness rule keeps restored files from
     * mixing with another bot's state.
     */
    private fun restaurar(
        op: Opciones,
        origen: String,
    ) {
        val zip = File(origen)
        if (!zip.isFile) fallo("no existe $origen")
        // An absent directory, or one with no entries, passes. One with any entry, even a hidden
        // file, is refused.
        if (op.datos.exists() && (op.datos.listFiles()?.isNotEmpty() == true)) {
            fallo("${op.datos} no esta vacio: restaurar exige un directorio vacio")
        }
        op.datos.mkdirs()
        // Canonicalising the base resolves symlinks and `..`, so the containment test below
        // compares like with like.
        val base = op.datos.canonicalFile
        java.util.zip.ZipInputStream(zip.inputStream()).use { z ->
            while (true) {
                val e = z.nextEntry ?: break
                // Ni un nombre con `..` se escapa del directorio.
                val f = File(base, e.name).canonicalFile
                // `Path.startsWith` compares whole path components: for base `/d`, an entry `../x`
                // resolves to `/x` and is refused, and `/d2/x` is refused too. Entries already
                // written before a refused one stay on disk when `fallo` exits.
                if (!f.toPath().startsWith(base.toPath())) fallo("entrada fuera del directorio: ${e.name}")
                f.parentFile.mkdirs()
                // `copyTo` reads only the current zip entry, because `ZipInputStream` reports end
                // of stream at each entry boundary.
                f.outputStream().use { z.copyTo(it) }
            }
        }
        println("Restaurado en ${op.datos.absolutePath}. Comprueba que el original ya NO corre antes de arrancar este.")
    }

    private fun destruir(
        op: Opciones,
        args: List<String>,
    ) {
        // Requires the literal `--si` as the first argument, so a bare `destruir` cannot erase
        // anything.
        if (args.firstOrNull() != "--si") fallo("destruir es irreversible: repite con `destruir --si`")
        ServiciosBot.destruir(op.datos)
        println("Bot destruido: el sello se trituro primero; lo demas es ruido y se sobrescribio.")
    }

    /**
     * Starts the daemon. The order is: check the seal, load the native Tor library, read the
     * passphrase, build the bot, wipe the passphrase, build the API, register the shutdown hook,
     * then start.
     */
    private fun run(op: Opciones) {
        if (!SelladoPassphrase.existe(op.datos)) fallo("no hay ningun bot en ${op.datos}: usa `init`")
        // Checked before the passphrase is requested, so a missing native library fails without
        // asking for a secret.
        if (!ArtiNative.load()) {
            fallo("no se encuentra libprivchat_arti (java.library.path=${System.getProperty("java.library.path")}). Ver README.")
        }
        // La passphrase entra una vez y se borra en cuanto el bot la ha usado.
        val p = Passphrase.obtener(op.credencial)
        // `IdentidadDeVersionAnterior` exits with code 3, distinct from the usual 2, so a
        // supervisor can tell stale 1.x data from other failures.
        val bot =
            try {
                ServiciosBot(
                    op.datos,
                    p,
                    verboso = op.verboso,
                    retencionSegundos = (op.retencionDias * 86_400).coerceAtMost(30 * 86_400),
                    maxContactos = op.maxContactos,
                    relleno = op.relleno,
                    buzonEnCasa = op.buzon,
                    buzonBluetooth = op.buzon && op.bluetooth,
                    malla = op.malla,
                )
            } catch (e: IdentidadDeVersionAnterior) {
                fallo(
                    "los datos de ${op.datos} son de PrivChat 1.x y esa identidad ya no vale en la 2.0: " +
                        "mueve o borra ese directorio, vuelve a arrancar (se creara una identidad nueva) " +
                        "y reparte las invitaciones nuevas del bot y de sus canales",
                    codigo = 3,
                )
            }
        // Overwrites the caller's char array with NUL once the bot has been built from it; `p`
        // must not be used after this line.
        p.fill('\u0000')
        val ops = Operaciones(bot, VERSION)
        // Requests arriving at the API are handed to `ops.ejecutar`; events from the bot go the
        // other way through `alEvento` into `emitir`.
        val api =
            ApiLocal(
                despacho = { o, q, c -> ops.ejecutar(o, q, c) },
                socket = op.socketReal.toPath(),
                tcpPuerto = op.apiTcp,
                ficheroToken = File(op.datos, "api.token"),
                grupo = op.apiGrupo,
            ).also { bot.alEvento = { ev -> it.emitir(ev) } }
        // Released only by the shutdown hook, which lets the main thread block until both services
        // have been stopped.
        val fin = java.util.concurrent.CountDownLatch(1)
        // Registered before anything starts, so a signal during startup still runs the stop path.
        // The API is stopped before the bot, and each failure is swallowed so the other step and
        // the latch release still happen.
        Runtime.getRuntime().addShutdownHook(
            Thread {
                Registro.i("Bot", "Parando…")
                runCatching { api.parar() }
                runCatching { bot.parar() }
                fin.countDown()
            },
        )
        // The bot starts before the API, so the first request does not reach a bot that is not yet
        // running.
        bot.arrancar()
        api.arrancar()
        // Only the first 8 characters of the peer id appear in the banner.
        System.err.println("privchat-bot $VERSION: peer ${bot.identity.peerId.take(8)}…, API en ${op.socketReal}. Tor arrancando.")
        // Espera a que el hook de parada haya cerrado todo.
        fin.await()
    }

    /** El CLIENTE: no tiene identidad propia, la llave ni la conoce; pide, el demonio obedece. */
    private fun cliente(
        op: Opciones,
        args: List<String>,
    ) {
        // Exactly one request per connection. The handler may keep reading from the same
        // connection afterwards, as `escuchar` does, and `use` closes it once the handler returns.
        val (petición, después) = construir(args)
        conectar(op).use { c ->
            val r = c.llamar(petición)
            después(r, c)
        }
    }

    /**
     * Maps the client argument list to a JSON request and a follow-up handler. Arguments are
     * positional, read by index through `arg`.
     */
    private fun construir(a: List<String>): Pair<JSONObject, (JSONObject, Conexion) -> Unit> {
        val p = JSONObject()
        // By default the raw response is pretty-printed with indent 2, without checking `ok`; the
        // branches that need specific output replace this handler.
        var después: (JSONObject, Conexion) -> Unit = { r, _ -> println(r.toString(2)) }
        when (a[0]) {
            "estado" -> p.put("op", "estado")
            "invitacion" -> when (arg(a, 1, "crear|listar|revocar|borrar")) {
                "crear" -> {
                    // `publica` and `qr` are true when their flag appears anywhere in the argument
                    // list, not just at fixed positions.
                    p.put("op", "invitacion.crear")
                        .put("etiqueta", arg(a, 2, "ETIQUETA"))
                        .put("publica", a.contains("--publica"))
                        // Con --png el demonio devuelve también el QR, y el cliente lo guarda.
                        .put("qr", a.contains("--png"))
                    // Checks success first, so a failed request exits before reading `texto` or
                    // writing a PNG.
                    después = { r, _ ->
                        comprobar(r)
                        println(r.getString("texto"))
                        guardarPng(a, r)
                        if (r.optBoolean("publica")) {
                            System.err.println(
                                "Invitacion PUBLICA: multiuso y sin prekeys de un uso. El coste esta en docs/diseno-bots.md §8.3.",
                            )
                        }
                    }
                }
                "listar" -> p.put("op", "invitacion.listar")
                "revocar" -> p.put("op", "invitacion.revocar").put("invite_id", arg(a, 2, "ID"))
                "borrar" -> p.put("op", "invitacion.borrar").put("invite_id", arg(a, 2, "ID"))
                else -> fallo("invitacion crear|listar|revocar|borrar")
            }
            "contacto" -> when (arg(a, 1, "listar|anadir|renombrar|borrar")) {
                "listar" -> p.put("op", "contacto.listar")
                "anadir" -> p.put("op", "contacto.anadir")
                    .put("invitacion", arg(a, 2, "INVITACION"))
                    .put("nombre", a.getOrNull(3) ?: "")
                "renombrar" -> p.put("op", "contacto.renombrar")
                    .put("peer_id", arg(a, 2, "PEER")).put("nombre", arg(a, 3, "NOMBRE"))
                "borrar" -> p.put("op", "contacto.borrar").put("peer_id", arg(a, 2, "PEER"))
                else -> fallo("contacto listar|anadir|renombrar|borrar")
            }
            "verificacion" -> when (arg(a, 1, "codigo|comprobar")) {
                "codigo" -> {
                    // Sends no fields beyond `op`; the handler then prints `texto` and saves a PNG
                    // if `--png` was given.
                    p.put("op", "verificacion.codigo")
                    después = { r, _ ->
                        comprobar(r)
                        println(r.getString("texto"))
                        guardarPng(a, r)
                    }
                }
                "comprobar" -> p.put("op", "verificacion.comprobar")
                    .put("peer_id", arg(a, 2, "PEER")).put("codigo", arg(a, 3, "CODIGO"))
                else -> fallo("verificacion codigo|comprobar")
            }
            "mensaje" -> when (arg(a, 1, "enviar|estado|confirmar|escuchar")) {
                "enviar" -> p.put("op", "mensaje.enviar")
                    .put("peer_id", arg(a, 2, "PEER"))
                    .put("texto", a.drop(3).joinToString(" ").ifBlank { fallo("falta TEXTO") })
                "estado" -> p.put("op", "mensaje.estado").put("msg_id", arg(a, 2, "ID"))
                "confirmar" -> p.put("op", "mensaje.confirmar").put("msg_id", arg(a, 2, "ID"))
                "escuchar" -> {
                    // Turns this connection into a subscription. With `--reponer` the reply may
                    // also carry past events in `eventos`.
                    p.put("op", "suscribir").put("reponer", a.contains("--reponer"))
                    después = { r, c ->
                        comprobar(r)
                        System.err.println("Escuchando (Ctrl+C para salir)…")
                        // Primero los eventos repuestos que venga en la respuesta.
                        val repuestos = r.optJSONArray("eventos")
                        if (repuestos != null) {
                            // Each replayed event is printed on its own line and flushed at once,
                            // so a program reading through a pipe sees it immediately.
                            for (i in 0 until repuestos.length()) {
                                println(repuestos.get(i).toString())
                                System.out.flush()
                            }
                        }
                        // Después, los eventos en vivo hasta que el demonio cierre la conexión.
                        while (true) {
                            // `leer` returns null at end of stream, which is the only way this
                            // loop ends other than the process being killed.
                            val linea = c.leer() ?: break
                            println(linea)
                            System.out.flush()
                        }
                    }
                }
                else -> fallo("mensaje enviar|estado|confirmar|escuchar")
            }
            "adjunto" -> when (arg(a, 1, "enviar|leer")) {
                "enviar" -> {
                    // Se manda la ruta: el fichero lo lee el demonio.
                    val f = File(arg(a, 3, "FICHERO"))
                    // `arg(a, 3, ...)` runs before `arg(a, 2, ...)`, so with both missing the
                    // error names FICHERO. The absolute path keeps the daemon from resolving it
                    // against its own working directory.
                    p.put("op", "adjunto.enviar").put("peer_id", arg(a, 2, "PEER"))
                        .put("nombre", f.name).put("ruta", f.absolutePath)
                }
                "leer" -> {
                    p.put("op", "adjunto.leer").put("msg_id", arg(a, 2, "ID"))
                    // The destination is resolved before the request goes out, against the
                    // client's working directory.
                    val destino = File(arg(a, 3, "DESTINO"))
                    // The attachment arrives as Base64 in the JSON reply and is decoded fully in
                    // memory before `writeBytes` writes it.
                    después = { r, _ ->
                        comprobar(r)
                        destino.writeBytes(
                            java.util.Base64.getDecoder().decode(r.getString("base64")),
                        )
                        println("${r.getString("nombre")} -> ${destino.absolutePath}")
                    }
                }
                else -> fallo("adjunto enviar|leer")
            }
            "canal" -> when (arg(a, 1, "crear|listar|publicar|publicar-foto|invitacion|recortar|borrar")) {
                "crear" -> {
                    // El nombre manda: la descripción es lo que sobre.
                    p.put("op", "canal.crear").put("nombre", arg(a, 2, "NOMBRE"))
                        .put("descripcion", a.drop(3).joinToString(" "))
                }
                "listar" -> p.put("op", "canal.listar")
                "publicar" -> p.put("op", "canal.publicar")
                    .put("canal_id", arg(a, 2, "ID"))
                    .put("texto", a.drop(3).joinToString(" ").ifBlank { fallo("falta TEXTO") })
                "publicar-foto" -> {
                    // El pie es lo que sobra, sin las opciones.
                    p.put("op", "canal.publicar_foto").put("canal_id", arg(a, 2, "ID"))
                        .put("ruta", File(arg(a, 3, "FICHERO")).absolutePath)
                        .put("pie", a.drop(4).filter { !it.startsWith("--") }.joinToString(" "))
                }
                "invitacion" -> {
                    // Only `canal_id` is sent; the handler prints the invitation text and saves a
                    // PNG when `--png` was given.
                    p.put("op", "canal.invitacion").put("canal_id", arg(a, 2, "ID"))
                    después = { r, _ ->
                        comprobar(r)
                        println(r.getString("texto"))
                        guardarPng(a, r)
                    }
                }
                "recortar" -> p.put("op", "canal.recortar").put("canal_id", arg(a, 2, "ID"))
                    .put(
                        "conservar",
                        arg(a, 3, "N").toIntOrNull() ?: fallo("N debe ser un numero"),
                    )

                "borrar" -> p.put("op", "canal.borrar").put("canal_id", arg(a, 2, "ID"))
                else -> fallo("canal crear|listar|publicar|publicar-foto|invitacion|recortar|borrar")
            }
            "buzon" -> when (arg(a, 1, "invitar|estado")) {
                "invitar" -> {
                    // The only `buzon` order that prints a follow-up hint, and it goes to stderr
                    // so stdout carries only the invitation text.
                    p.put("op", "buzon.invitacion")
                    después = { r, _ ->
                        comprobar(r)
                        println(r.getString("texto"))
                        System.err.println(
                            "Añádela en tu teléfono (Ajustes > Mi Buzón). Quien llegue por ella es el dueño de este Buzón.",
                        )
                    }
                }
                "estado" -> p.put("op", "buzon.estado")
                else -> fallo("buzon invitar | estado")
            }
            // Una operación cruda: OP y, si lo hay, un JSON con sus campos.
            "api" -> {
                // The order becomes `op` as typed. Keys from the optional JSON are copied over it,
                // so an `op` key there replaces it. For example `api contacto.listar '{"x":1}'`
                // sends `{"op":"contacto.listar","x":1,"id":1}`.
                p.put("op", arg(a, 1, "OP"))
                a.getOrNull(2)?.let { JSONObject(it).let { i -> for (k in i.keys()) p.put(k, i.get(k)) } }
            }
            else -> fallo("orden desconocida: ${a[0]} (prueba --help)")
        }
        // Set last, so it overrides any `id` from raw JSON. One request per connection makes a
        // fixed id enough to pair request and reply.
        p.put("id", 1)
        return p to después
    }

    /**
     * `ok` must be true. Otherwise this exits with `error` and an optional `detalle`: for example
     * `{"error":"x","detalle":"y"}` prints `x: y`, `{"error":"x"}` prints `x`, and no fields
     * prints `error`.
     */
    private fun comprobar(r: JSONObject) {
        if (!r.optBoolean("ok", false)) {
            fallo("${r.optString("error", "error")}${ r.optString("detalle", "").let { d -> if (d.isEmpty()) "" else ": $d" }}")
        }
    }

    private fun guardarPng(
        a: List<String>,
        r: JSONObject,
    ) {
        // `--png` is searched for anywhere in the arguments; without it this does nothing, and
        // with it the next token must be a file name.
        val i = a.indexOf("--png").takeIf { it >= 0 } ?: return
        val f = File(a.getOrNull(i + 1) ?: fallo("--png necesita un fichero"))
        // The PNG bytes come Base64-encoded in `qr_png`, and an existing file at that path is
        // overwritten.
        f.writeBytes(java.util.Base64.getDecoder().decode(r.getString("qr_png")))
        System.err.println("QR en ${f.absolutePath}")
    }

    private fun arg(
        a: List<String>,
        n: Int,
        que: String,
    ): String = a.getOrNull(n) ?: fallo("falta $que")

    /**
     * TCP is chosen whenever `--api-tcp` is set, otherwise the Unix socket. The token must be the
     * first line on TCP before any request.
     */
    private fun conectar(op: Opciones): Conexion {
        val puerto = op.apiTcp
        val canal =
            if (puerto != null) {
                SocketChannel.open(InetSocketAddress("127.0.0.1", puerto)).also { tcp ->
                    // Con TCP no hay permisos de fichero que valgan: va el token, primero.
                    val token = File(op.datos, "api.token").takeIf { it.isFile }?.readText()?.trim()
                        ?: fallo("sin api.token en ${op.datos}")
                    val s = Channels.newOutputStream(tcp)
                    s.write((JSONObject().put("token", token).toString() + "\n").toByteArray(Charsets.UTF_8))
                    s.flush()
                }
            } else {
                SocketChannel.open(
                    UnixDomainSocketAddress.of(
                        op.socketReal.also {
                            // The socket file is checked first so a daemon that is not running
                            // produces a clear message instead of a connection exception.
                            if (!it.exists()) {
                                fallo("el demonio no esta escuchando en $it (¿esta en marcha `run`?)")
                            }
                        }.toPath(),
                    ),
                )
            }
        return Conexion(canal)
    }

    /** Una conexión a la API local, por el socket Unix o por TCP con token. */
    class Conexion(private val canal: SocketChannel) : AutoCloseable {
        /**
         * Both streams wrap the same blocking channel, so every read waits until a full line or
         * end of stream arrives.
         */
        private val salida = Channels.newOutputStream(canal)
        private val entrada = BufferedReader(InputStreamReader(Channels.newInputStream(canal), Charsets.UTF_8))

        /**
         * Writes one JSON line and reads one reply line; if the connection closes before the
         * reply, the process exits.
         */
        fun llamar(p: JSONObject): JSONObject {
            salida.write((p.toString() + "\n").toByteArray(Charsets.UTF_8))
            salida.flush()
            return JSONObject(leer() ?: fallo("el demonio cerro la conexion"))
        }

        fun leer(): String? = entrada.readLine()

        override fun close() = canal.close()
    }

    /**
     * Defaults used when an option is absent. The data directory comes from `PRIVCHAT_BOT_DATOS`,
     * or `privchat-bot` relative to the working directory.
     */
    class Opciones(
        var datos: File = File(System.getenv("PRIVCHAT_BOT_DATOS") ?: "privchat-bot"),
        var credencial: File? = null,
        var verboso: Boolean = false,
        var apiTcp: Int? = null,
        var socket: File? = null,
        var retencionDias: Int = 7,
        var relleno: Boolean = true,
        var maxContactos: Int = 1000,
        var apiGrupo: String? = null,
        var buzon: Boolean = false,
        var bluetooth: Boolean = false,
        var malla: String? = null,
    ) {
        /**
         * Computed on each access, so `--datos` changes the default socket path even when given
         * after other options; an explicit `--socket` always wins.
         */
        val socketReal: File get() = socket ?: File(datos, "api.sock")
    }
}
