/*
 * Maps format numbers to zxing names; out-of-range numbers throw.
 */
package barcode

import com.google.zxing.BarcodeFormat

object BarcodeFormats {
    /** Barcode formats count from 1 in zxing's order: 8 is EAN_13 and 15 is UPC_A. */
    @JvmStatic
    fun name(format: Int): String = BarcodeFormat.values()[format - 1].name
}
