/*
 * A mutable holder whose fields default to zero or empty. Both figure objects always exist
 * whatever the type, so reading the one that does not match the type gives zeros, not null.
 */
package net.s17s.s17ray.view.secondary

/** One coupon of the server's list; [timeData] or [cardData] holds its figures, as [type] says. */
class CouponItem {

    /** A time card: [num] of [unit] (0 hours, 1 days, 2 months); [type] 0 a daily card, else one amount. */
    class TimeData {
        var id: Long = 0
        var unit: Int = 0
        var type: Int = 0
        var expired: Long = 0
        var num: Int = 0
    }

    /** A discount card for plan package [packageId]: [type] 0 pays [price] percent, 1 takes [price] off. */
    class CardData {
        var id: Long = 0
        var price: Double = 0.0
        var type: Int = 0
        var packageId: Int = 0
        var expired: Long = 0
    }

    var createAt: String = ""
    /**
     * A new coupon counts as a time card until type is set.
     */
    var type: CouponType = CouponType.TIME
    /** Epoch ms; 0 for a coupon that never expires. */
    var expired: Long = 0
    val timeData = TimeData()
    val cardData = CardData()

    /** The soonest to expire first; coupons that never expire last. */
    fun sortKey(): Comparable<*> = if (expired == 0L) Long.MAX_VALUE else expired
}
