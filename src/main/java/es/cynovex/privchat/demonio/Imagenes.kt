package es.cynovex.privchat.demonio

import java.awt.Color
import java.awt.RenderingHints
import java.awt.geom.AffineTransform
import java.awt.image.AffineTransformOp
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Locale
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import javax.imageio.stream.MemoryCacheImageOutputStream
import kotlin.math.max

/**
 * Orientación + recompresión de adjuntos de imagen: se decodifica, se aplica la
 * orientación EXIF a los píxeles y se vuelve a escribir como JPEG sin metadatos.
 */
object Imagenes {

    // Escalera: baja lado y calidad hasta encajar en el tope (o primera válida).
    private val ESCALERA = listOf(2048 to 0.85f, 1600 to 0.75f, 1200 to 0.65f, 1000 to 0.60f, 800 to 0.55f)

    /** true si la extensión del nombre es de un formato de imagen conocido. */
    fun esImagen(nombre: String): Boolean {
        // A name with no dot yields "", which is not in the set. Locale.ROOT keeps "HEIF" or
        // "HEIC" lowercasing independent of the default locale. Only the name is checked, never
        // the content.
        val ext = nombre.substringAfterLast('.', "").lowercase(Locale.ROOT)
        return setOf("jpg", "jpeg", "png", "gif", "webp", "bmp", "heic", "heif").contains(ext)
    }

    /**
     * Decodifica, **aplica la orientación EXIF y vuelve a escribir SIN EXIF**.
     * La imagen resultante no lleva metadato ninguno:
     *  - GPS, marca/modelo, serial, ajustes, miniatura EXIF y fecha se eliminan.
     *  - La orientación EXIF se aplica a los píxeles, que quedan ya rotados.
     *  - Lo único conservado son los píxeles ya rotados; no se copia EXIF, ICC, XMP…
     *
     * Falla cerrado:
     *  - bytes no decodificables / truncados → [ImagenIlegible];
     *  - no cabe en [topeBytes] tras la escalera más pequeña → [ImagenIlegible].
     */
    fun recomprimir(bytes: ByteArray, topeBytes: Int? = null): ByteArray {
        val original = (try { ImageIO.read(ByteArrayInputStream(bytes)) } catch (e: Exception) { null })
            ?: throw ImagenIlegible("No se pudo decodificar la imagen")
        // Transparency is flattened to white before rotating and scaling, so the JPEG never
        // receives alpha.
        val sinAlfa = sinAlfa(original)
        val orientada = orientar(sinAlfa, orientacionExif(bytes))

        // The first rung that fits wins. With no topeBytes, the 2048 px / 0.85 rung is always
        // returned.
        for ((lado, calidad) in ESCALERA) {
            val salida = jpeg(escalar(orientada, lado), calidad)
            if (topeBytes == null || salida.size <= topeBytes) return salida
        }
        throw ImagenIlegible("La imagen no cabe en $topeBytes bytes ni a 800 px")
    }

    /** Imagen imposible de decodificar/encajar. */
    class ImagenIlegible(msg: String) : Exception(msg)

    /**
     * Valor de orientación EXIF (1..8) del JPEG, o 1 si no hay / no es JPEG.
     * Lee solo el segmento APP1/EXIF, sin decodificar los píxeles.
     */
    fun orientacionExif(bytes: ByteArray): Int {
        // SOI 0xFFD8
        if (bytes.size < 4 || bytes[0].toInt() and 0xFF != 0xFF || bytes[1].toInt() and 0xFF != 0xD8) return 1
        var i = 2
        while (i + 4 <= bytes.size) {
            // A byte other than 0xFF where a marker should start stops the scan and returns no
            // rotation.
            if (bytes[i].toInt() and 0xFF != 0xFF) return 1 // marcador inesperado → parada segura
            val marcador = bytes[i + 1].toInt() and 0xFF
            // SOS (datos) o EOI: ya no hay APP1 → sin EXIF.
            if (marcador == 0xDA || marcador == 0xD9) return 1
            // The length counts its own 2 bytes but not the marker. A segment at i=2 with len=16
            // puts the next marker at 20.
            val len = ((bytes[i + 2].toInt() and 0xFF) shl 8) or (bytes[i + 3].toInt() and 0xFF)
            if (len < 2 || i + 2 + len > bytes.size) return 1 // longitud corrupta → a salvo
            // APP1 con identificador "Exif\0\0".
            if (marcador == 0xE1 && len >= 8) {
                val e = i + 4
                if (String(bytes, e, 6, Charsets.US_ASCII) == "Exif\u0000\u0000") {
                    // Any out-of-range read in a malformed TIFF block falls back to 1 instead of
                    // failing the whole image.
                    return try { leerOrientacionTiff(bytes, e + 6, i + 2 + len) } catch (e: Exception) { 1 }
                }
            }
            i += 2 + len // siguiente segmento
        }
        return 1
    }

    // ── parse TIFF: orden de bytes, IFD0, etiqueta 0x0112 (Orientation) ──
    private fun leerOrientacionTiff(bytes: ByteArray, tiff: Int, fin: Int): Int {
        // slice() makes index 0 the TIFF header, because IFD offsets are counted from that header.
        val buf = ByteBuffer.wrap(bytes, tiff, fin - tiff).slice()
        val orden = String(byteArrayOf(buf.get(0), buf.get(1)), Charsets.US_ASCII)
        buf.order(if (orden == "II") ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN)
        if (buf.getShort(2).toInt() != 0x002A) return 1 // marcador TIFF 42
        val ifd0 = buf.getInt(4)
        // The 8-byte header comes before IFD0. A smaller or negative offset is rejected.
        if (ifd0 < 8 || ifd0 + 2 > buf.limit()) return 1
        val n = buf.getShort(ifd0).toInt() and 0xFFFF
        for (k in 0 until n) {
            val e = ifd0 + 2 + k * 12
            // Each IFD entry is 12 bytes: tag 2, type 2, count 4, value 4.
            if (e + 12 > buf.limit()) return 1
            val tag = buf.getShort(e).toInt() and 0xFFFF
            if (tag == 0x0112) {
                val tipo = buf.getShort(e + 2).toInt() and 0xFFFF
                // Type 3 (SHORT) stores the value in the first 2 bytes of the value field.
                val v = if (tipo == 3) buf.getShort(e + 8).toInt() and 0xFFFF else buf.getInt(e + 8)
                return if (v in 1..8) v else 1
            }
        }
        return 1
    }

    // ── aplicar la orientación ──

    /**
     * Aplica la rotación/espejo EXIF (1..8) y devuelve un `BufferedImage`
     * TYPE_INT_RGB (sin alfa) ya girado.
     */
    private fun orientar(img: BufferedImage, o: Int): BufferedImage {
        if (o == 1) return img // sin rotación
        val w = img.width
        val h = img.height
        val t = AffineTransform()
        val gira = o in 5..8
        // Orientations 5..8 swap the axes. A 4000x3000 image with o=6 becomes 3000x4000.
        val nw = if (gira) h else w
        val nh = if (gira) w else h
        when (o) {
            2 -> { t.scale(-1.0, 1.0); t.translate(-w.toDouble(), 0.0) }                 // espejo horiz
            3 -> { t.translate(w.toDouble(), h.toDouble()); t.rotate(Math.PI) }          // 180
            4 -> { t.scale(1.0, -1.0); t.translate(0.0, -h.toDouble()) }                 // espejo vert
            5 -> { t.rotate(-Math.PI / 2); t.scale(-1.0, 1.0) }                          // transpose
            6 -> { t.translate(h.toDouble(), 0.0); t.rotate(Math.PI / 2) }               // 90° CW
            7 -> { t.scale(-1.0, 1.0); t.translate(-h.toDouble(), 0.0); t.translate(0.0, w.toDouble()); t.rotate(3 * Math.PI / 2) } // transpose2
            8 -> { t.translate(0.0, w.toDouble()); t.rotate(3 * Math.PI / 2) }           // 270° CW
        }
        val destino = BufferedImage(nw, nh, BufferedImage.TYPE_INT_RGB)
        AffineTransformOp(t, AffineTransformOp.TYPE_BILINEAR).filter(img, destino)
        return destino
    }

    /**
     * Aplana sobre blanco y devuelve un `TYPE_INT_RGB` (sin alfa): PNG/GIF pueden
     * traer transparencia y el JPEG de salida no la soporta.
     */
    private fun sinAlfa(img: BufferedImage): BufferedImage {
        if (img.type == BufferedImage.TYPE_INT_RGB) return img
        val out = BufferedImage(img.width, img.height, BufferedImage.TYPE_INT_RGB)
        val g = out.createGraphics()
        g.color = Color.WHITE
        g.fillRect(0, 0, img.width, img.height)
        g.drawImage(img, 0, 0, null)
        g.dispose()
        return out
    }

    /** Reduce el lado mayor a [ladoMax] px (nunca amplía), filtrado bilineal. */
    private fun escalar(img: BufferedImage, ladoMax: Int): BufferedImage {
        val mayor = maxOf(img.width, img.height)
        if (mayor <= ladoMax) return img
        val f = ladoMax.toDouble() / mayor
        // For 4000x3000 and ladoMax 2048, f=0.512 gives 2048x1536. max(1, …) keeps very thin
        // images from shrinking to a zero-pixel side.
        val nw = max(1, (img.width * f).toInt())
        val nh = max(1, (img.height * f).toInt())
        val out = BufferedImage(nw, nh, BufferedImage.TYPE_INT_RGB)
        val g = out.createGraphics()
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR)
        g.drawImage(img, 0, 0, nw, nh, null)
        g.dispose()
        return out
    }

    /** Escribe el JPEG con la calidad dada (0..1), SIN metadatos (incluye APP1/EXIF). */
    private fun jpeg(img: BufferedImage, calidad: Float): ByteArray {
        val escritor = ImageIO.getImageWritersByFormatName("jpeg").next()
        val params = escritor.defaultWriteParam
        params.compressionMode = ImageWriteParam.MODE_EXPLICIT
        params.compressionQuality = calidad
        val out = ByteArrayOutputStream()
        // Closing the stream flushes it into out, so toByteArray must come after use.
        MemoryCacheImageOutputStream(out).use { ios ->
            escritor.output = ios
            // metadata = null → ImageIO emite marker APP0 JFIF estándar y NINGÚN APP1/EXIF.
            escritor.write(null, javax.imageio.IIOImage(img, null, null), params)
        }
        escritor.dispose()
        return out.toByteArray()
    }
}
