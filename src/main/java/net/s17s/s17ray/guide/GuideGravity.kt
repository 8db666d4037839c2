package net.s17s.s17ray.guide

/** Where the guide bubble stands relative to the highlighted view. */
enum class GuideGravity { TOP, BOTTOM, LEFT, RIGHT, CENTER }
