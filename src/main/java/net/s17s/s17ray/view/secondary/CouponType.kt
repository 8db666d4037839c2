package net.s17s.s17ray.view.secondary

/** What a coupon is: a time card (VIP time) or a discount card (off a purchase). */
enum class CouponType { TIME, CARD }
