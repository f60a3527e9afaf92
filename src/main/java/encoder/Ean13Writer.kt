/*
 * Adapts zxing's EAN13Writer to the numbered Writer contract.
 */
package encoder

import barcode.BarcodeFormats
import barcode.Writer
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.common.BitMatrix
import com.google.zxing.oned.EAN13Writer
import java.util.EnumMap

/** Only format 8, EAN-13, is accepted; zxing draws the matrix at its smallest size. */
class Ean13Writer(@JvmField val kind: Int) : Writer {
    override fun encode(contents: String?, format: Int, hints: EnumMap<*, *>?): BitMatrix {
        if (format != 8) {
            // The message names the refused format, so 15 gives "Can only encode EAN_13, but got
            // UPC_A".
            throw IllegalArgumentException("Can only encode EAN_13, but got " + BarcodeFormats.name(format))
        }
        // The untyped hints map is handed to zxing as its encode-hint map without a check.
        @Suppress("UNCHECKED_CAST")
        return EAN13Writer().encode(contents, BarcodeFormat.EAN_13, 0, 0, hints as Map<EncodeHintType, *>?)
    }
}
