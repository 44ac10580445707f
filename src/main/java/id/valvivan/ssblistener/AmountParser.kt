/*
 * Pulls Rp- or IDR-prefixed amounts from text, strips separators, returns distinct values in
 * order.
 */
package id.valvivan.ssblistener

object AmountParser {
    private val AMOUNT = Regex("""(?i)\b(?:rp|idr)\.?\s*(\d{1,3}(?:[.,]\d{3})+|\d+)""")

    fun candidates(text: String) =
        AMOUNT.findAll(text).map { it.groupValues[1].filter(Char::isDigit).toLong() }.distinct().toList()
}
