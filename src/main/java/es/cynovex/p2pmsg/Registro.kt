package es.cynovex.p2pmsg

/** El registro del programa: cada línea va al [sumidero] en vigor. */
object Registro {
    enum class Nivel { INFO, AVISO }

    @Volatile
    var sumidero = SumideroConsola(Nivel.AVISO)

    fun i(tag: String, msg: String) = sumidero.escribir(Nivel.INFO, tag, msg, null)

    fun w(tag: String, msg: String, t: Throwable? = null) = sumidero.escribir(Nivel.AVISO, tag, msg, t)
}

/** Líneas a stderr desde [nivel] hacia arriba. */
class SumideroConsola(private val nivel: Registro.Nivel) {
    fun escribir(n: Registro.Nivel, tag: String, msg: String, t: Throwable?) {
        if (n < nivel) return
        System.err.println("[${n.name.lowercase()}] $tag: $msg${t?.let { " ($it)" } ?: ""}")
    }
}
