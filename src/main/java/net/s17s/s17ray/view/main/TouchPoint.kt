package net.s17s.s17ray.view.main

/** A touch position in screen pixels, as RKActivityPanel hit-tests it. */
data class TouchPoint(val x: Float, val y: Float)
