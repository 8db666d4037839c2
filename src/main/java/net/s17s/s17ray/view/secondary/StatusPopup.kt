/*
 * hide() dismisses only a showing popup, so calling it again does nothing.
 */
package net.s17s.s17ray.view.secondary

import android.widget.PopupWindow

/** A popup over the main screen's connect button; the screen takes it down when the connection state changes. */
class StatusPopup : PopupWindow() {

    fun hide() {
        if (isShowing) dismiss()
    }
}
