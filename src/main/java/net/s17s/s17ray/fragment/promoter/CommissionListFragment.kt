/*
 * Turns the commissions activity's entries, each a JSON object as text, into display rows and
 * hands that activity the redraw action.
 */
package net.s17s.s17ray.fragment.promoter

import net.s17s.s17ray.utils.ThreadUtils
import net.s17s.s17ray.view.promoter.RKPromoterCommissionsActivity

/** Commission entries, one row each: date, the invited user it came from, and the amount. */
class CommissionListFragment : PromoterRowsFragment() {
    private val host get() = activity as RKPromoterCommissionsActivity

    /**
     * Copied first, so the map reads a fixed snapshot. An entry that isn't a JSON object shows as
     * its raw text, and an amount of 12.5 shows as ¥12.50.
     */
    override fun rows(): List<String> = ArrayList(host.commissionList).map { entry ->
        val json = ThreadUtils.parseJsonObject(entry)
        if (json == null) entry else String.format("%s  %s  ¥%.2f", json.optString("created_at"), json.optString("email"), json.optDouble("amount", 0.0))
    }

    override fun onRefresh(action: () -> Unit) {
        host.refreshAction = action
    }
}
