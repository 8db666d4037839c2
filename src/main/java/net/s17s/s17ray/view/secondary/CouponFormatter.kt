package net.s17s.s17ray.view.secondary

/** Texts of a coupon's figures. */
object CouponFormatter {

    /** The card's figure without a needless ".0": 85.0 gives "85", 12.5 gives "12.5". */
    fun formatAmount(card: CouponItem.CardData): String =
            if (card.price % 1.0 == 0.0) card.price.toLong().toString() else card.price.toString()
}
