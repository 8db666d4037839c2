package net.s17s.s17ray.guide

/** Side of the guide bubble that its arrow points from. */
enum class ArrowDirection { UP, DOWN, LEFT, RIGHT }
