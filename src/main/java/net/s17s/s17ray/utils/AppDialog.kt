/*
 * Builds the app's own alert dialogs in code. AlertDialogBuilder collects the title, message,
 * buttons and listeners. AppDialog.create asks it to lay out a plain Dialog and, inside an
 * RKActivityBase, hands itself to that activity's addDialog. The forwarding setters on AppDialog
 * only reach the builder, so they must be called before create; show creates the dialog when none
 * exists yet.
 */
package net.s17s.s17ray.utils

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.view.Gravity
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import net.s17s.s17ray.view.base.RKActivityBase

/**
 * The app's alert dialog: an optional title, a message and a row of buttons. It is made by its
 * AlertDialogBuilder, or used as its own builder (RKNodeListActivity) and then create()d.
 */
class AppDialog(private val context: Context, private val builder: AlertDialogBuilder = AlertDialogBuilder(context)) {

    private var dialog: Dialog? = null

    /**
     * False before create and after dismissal.
     */
    val isShowing: Boolean get() = dialog?.isShowing == true

    fun setTitle(title: Int) {
        builder.setTitle(title)
    }

    fun setPositiveButton(text: Int, listener: DialogInterface.OnClickListener) {
        builder.setPositiveButton(text, listener)
    }

    fun create(): AppDialog {
        // Each call lays out a fresh Dialog and registers this object again; the earlier Dialog is
        // then no longer referenced here.
        dialog = builder.layOut()
        (context as? RKActivityBase)?.addDialog(this)
        return this
    }

    /**
     * The dialog is created on first use, so calling show alone is enough for a dialog set up
     * through the forwarding setters.
     */
    fun show() {
        (dialog ?: create().dialog)!!.show()
    }

    fun dismiss() {
        dialog?.dismiss()
    }

    class AlertDialogBuilder(private val context: Context?) {

        private var title: CharSequence? = null
        private var message: CharSequence? = null
        private val buttons = ArrayList<Pair<CharSequence, DialogInterface.OnClickListener?>>()
        private var cancelable = true
        private var style = 0
        private var onDismiss: (() -> Unit)? = null
        private var onCancel: DialogInterface.OnCancelListener? = null

        /**
         * Every resource-based setter, and create, needs a non-null context; with a null one they
         * throw here.
         */
        private fun text(id: Int): CharSequence = context!!.getText(id)

        fun setTitle(title: Int) = apply { this.title = text(title) }
        fun setTitle(title: String) = apply { this.title = title }
        fun setMessage(message: Int) = apply { this.message = text(message) }
        fun setMessage(message: String) = apply { this.message = message }

        /** The first button of the row. */
        fun setPositiveButton(text: Int, listener: DialogInterface.OnClickListener) = setPositiveButton(text(text).toString(), listener)
        /**
         * The positive button is inserted at index 0, so it leads the row whatever the call order.
         * Negative A, then positive B, then setButton C gives B, A, C.
         */
        fun setPositiveButton(text: String, listener: DialogInterface.OnClickListener) = apply { buttons.add(0, text to listener) }
        /**
         * Without a listener the button only closes the dialog.
         */
        fun setNegativeButton(text: Int, listener: DialogInterface.OnClickListener? = null) = apply { buttons.add(text(text) to listener) }

        /** One more button after those already set. */
        fun setButton(text: Int, listener: DialogInterface.OnClickListener) = apply { buttons.add(text(text) to listener) }
        fun setOnDismissListener(listener: () -> Unit) = apply { onDismiss = listener }
        fun setOnCancelListener(listener: DialogInterface.OnCancelListener) = apply { onCancel = listener }
        fun setCancelable(cancelable: Boolean) = apply { this.cancelable = cancelable }

        /** Style 3 stacks the buttons one under another; any other keeps them in a row. */
        fun setStyle(style: Int) = apply { this.style = style }

        /**
         * build and create are the same: each makes a new AppDialog around this builder, already
         * laid out.
         */
        fun create(): AppDialog = AppDialog(context!!, this).create()

        fun build(): AppDialog = create()

        internal fun layOut(): Dialog {
            val ctx = context!!
            val dialog = Dialog(ctx)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            val pad = DensityUtils.dpToPx(ctx, 16f)
            val root = LinearLayout(ctx)
            root.orientation = LinearLayout.VERTICAL
            root.setPadding(pad, pad, pad, pad / 2)
            root.setBackgroundColor(Color.WHITE)
            title?.let {
                root.addView(TextView(ctx).apply { text = it; textSize = 18f; setTextColor(Color.BLACK); setPadding(0, 0, 0, pad / 2) })
            }
            message?.let { root.addView(TextView(ctx).apply { text = it; textSize = 15f; setTextColor(Color.DKGRAY) }) }
            val row = LinearLayout(ctx)
            row.orientation = if (style == 3) LinearLayout.VERTICAL else LinearLayout.HORIZONTAL
            // Buttons are aligned to the end side of the row.
            row.gravity = Gravity.END
            for ((label, listener) in buttons) {
                row.addView(Button(ctx).apply {
                    text = label
                    setOnClickListener {
                        // Every button passes BUTTON_POSITIVE as which. After the listener the
                        // dialog is dismissed, which runs onDismiss when it is set.
                        listener?.onClick(dialog, DialogInterface.BUTTON_POSITIVE)
                        dialog.dismiss()
                    }
                })
            }
            root.addView(row, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            dialog.setContentView(root)
            // When the dialog is not cancelable, back and outside taps do not close it and
            // onCancel never fires; only the buttons or dismiss close it.
            dialog.setCancelable(cancelable)
            onDismiss?.let { f -> dialog.setOnDismissListener { f() } }
            onCancel?.let { dialog.setOnCancelListener(it) }
            return dialog
        }
    }
}
