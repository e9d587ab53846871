package es.cynovex.privchat.demonio

import es.cynovex.privchat.chat.Canales

// Referencia a Canales.servir como función (ruta, cuerpo) -> respuesta.
internal class CanalesServirRef(
    private val canales: Canales
) : (String, ByteArray) -> ByteArray {
    /**
     * Passes the call straight through, so a Canales can serve as a plain (ruta, cuerpo) handler.
     */
    override fun invoke(ruta: String, cuerpo: ByteArray): ByteArray =
        canales.servir(ruta, cuerpo)
}
