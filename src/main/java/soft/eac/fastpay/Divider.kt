/*
 * Holds a title and a divider flag that stays off unless set.
 */
package soft.eac.fastpay

class Divider(
    val title: String,
    val hasDivider: Boolean = false
)
