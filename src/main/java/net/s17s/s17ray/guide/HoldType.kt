package net.s17s.s17ray.guide

/** Shape of the hole the guide cuts around the highlighted view. */
enum class HoldType { RECT, CIRCLE }
