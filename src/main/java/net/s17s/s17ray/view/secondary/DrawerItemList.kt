/*
 * Collects rows in the order they are added. An item is a divider exactly when it has no action,
 * so every row added through addItem can be clicked.
 */
package net.s17s.s17ray.view.secondary

/**
 * The rows of a [DrawerMenu], in order. Icons and titles are resource names (a title that names
 * no string is shown as it is); [option] rows end in an arrow; dividers run no action.
 */
class DrawerItemList {

    class Item(val icon: String, val title: String, val option: Boolean, val action: (() -> Unit)?) {
        val isDivider: Boolean get() = action == null
    }

    val items = ArrayList<Item>()

    fun addItem(icon: String, title: String, option: Boolean = true, action: () -> Unit) {
        items.add(Item(icon, title, option, action))
    }

    /** An item with the arrow. */
    fun addItem(icon: String, title: String, action: () -> Unit) = addItem(icon, title, true, action)

    /** A separating line, with the title under it when there is one. */
    fun addDivider(icon: String, title: String) {
        // option is false, so a divider's title gets no arrow.
        items.add(Item(icon, title, false, null))
    }
}
