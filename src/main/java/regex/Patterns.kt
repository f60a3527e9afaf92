package regex

import java.util.regex.Pattern

object Patterns {
    @JvmField
    val pattern: Pattern = Pattern.compile("")
}
