/*
 * Turns a checkout URL or Pix code into a QR code, first as a ZXing BitMatrix and then as an ARGB
 * Bitmap. encode throws IllegalArgumentException before encoding if the content fails both checks
 * or the side is outside 192..2048. bitmap relies on encode for that validation.
 */
package com.obnerel.app.payment

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

internal object CheckoutQr {
    fun encode(url: String, size: Int): BitMatrix {
        require(CryptoCheckoutRules.isCheckoutUrl(url) || CryptoCheckoutRules.isPixCode(url)) { "Pagamento inválido." }
        require(size in 192..2048) { "Tamanho de QR Code inválido." }
        // Medium error correction, a four-module quiet zone and UTF-8 content encoding.
        val hints = mapOf(
            EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
            EncodeHintType.MARGIN to 4,
            EncodeHintType.CHARACTER_SET to "UTF-8"
        )
        return QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, size, size, hints)
    }

    /** The code as a black-on-white Bitmap of size pixels a side. */
    fun bitmap(url: String, size: Int): Bitmap {
        val matrix = encode(url, size)
        val pixels = IntArray(size * size)
        // Pixels are row-major: with size 200, index 401 gives x = 1 and y = 2.
        for (index in pixels.indices) {
            val x = index % size
            val y = index / size
            pixels[index] = if (matrix[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        }
        return Bitmap.createBitmap(pixels, size, size, Bitmap.Config.ARGB_8888)
    }
}
