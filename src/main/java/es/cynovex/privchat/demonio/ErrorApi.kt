package es.cynovex.privchat.demonio

/** Error de la capa API con un código legible-por-máquina. */
class ErrorApi(val codigo: String, val detalle: String? = null) : Exception(codigo)
