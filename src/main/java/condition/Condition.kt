/*
 * Wraps one raw condition value so comparisons can read it as a number, text, normalized text or
 * list without casting again; each view is null when raw is not of that type.
 */
package condition

import java.util.Locale

/** matchesOperator picks the comparison by ordinal, so the order of these constants is fixed. */
enum class Operator { GreaterThan, Equals, LessThan, Contains, Between, NotEquals, Set, NotSet, NotContains }

class ConditionValue(@JvmField val raw: Any?) {
    @JvmField
    val number: Number? = raw as? Number

    @JvmField
    val text: String? = raw as? String

    /** The text trimmed and lowercased in Locale.ROOT. */
    @JvmField
    val normalizedText: String? = text?.trim()?.lowercase(Locale.ROOT)

    @JvmField
    val items: ArrayList<*>? = (raw as? List<*>)?.let { ArrayList(it) }

    /** The bounds or threshold of a range test: the same list as items. */
    @JvmField
    val values: ArrayList<*>? = items

    fun isList(): Boolean = items != null
}
