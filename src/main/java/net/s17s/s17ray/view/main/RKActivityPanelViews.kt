package net.s17s.s17ray.view.main

import android.view.View

/** The panel's four description views (node, transport, routing, node description), as the main screen fills them. */
val RKActivityPanel.descViewList: ArrayList<View> get() = getDescViewList()
