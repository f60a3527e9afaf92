/*
 * Contract for drawing text as a barcode matrix in a numbered format.
 */
package barcode

import com.google.zxing.common.BitMatrix
import java.util.EnumMap

interface Writer {
    fun encode(contents: String?, format: Int, hints: EnumMap<*, *>?): BitMatrix
}
