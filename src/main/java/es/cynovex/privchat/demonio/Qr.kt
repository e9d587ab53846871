package es.cynovex.privchat.demonio

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO

/**
 * QR generado con ZXing y devuelto como PNG.
 *
 * Se codifica en ISO-8859-1, con corrección de errores M y margen 2.
 */
object Qr {

    /** PNG del QR para [texto]; [ladoPx] es el lado en píxeles. */
    fun png(texto: String, ladoPx: Int = 512): ByteArray {
        val bits = matriz(texto, ladoPx)
        val out = ByteArrayOutputStream()
        ImageIO.write(imagen(bits), "png", out)
        return out.toByteArray()
    }

    private fun matriz(texto: String, ladoPx: Int): BitMatrix {
        // The margin is the quiet zone, counted in modules rather than pixels.
        val pistas = mapOf(
            EncodeHintType.CHARACTER_SET to "ISO-8859-1",
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to 2
        )
        return QRCodeWriter().encode(texto, BarcodeFormat.QR_CODE, ladoPx, ladoPx, pistas)
    }

    private fun imagen(m: BitMatrix): BufferedImage {
        // Width and height come from the matrix rather than ladoPx. One bit per pixel is enough
        // for a black-and-white code.
        val img = BufferedImage(m.width, m.height, BufferedImage.TYPE_BYTE_BINARY)
        for (y in 0 until m.height) for (x in 0 until m.width) {
            // A set bit is a dark module. Pure black and white fit the binary palette exactly.
            img.setRGB(x, y, if (m[x, y]) 0x000000 else 0xFFFFFF)
        }
        return img
    }
}
