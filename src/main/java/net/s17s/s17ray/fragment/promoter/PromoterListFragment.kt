/*
 * Shows the center activity's invited-user e-mails as rows and hands that activity the redraw
 * action.
 */
package net.s17s.s17ray.fragment.promoter

import net.s17s.s17ray.view.promoter.RKPromoterCenterActivity

/** The promoter center's list of invited users, one e-mail (or guest) per row. */
class PromoterListFragment : PromoterRowsFragment() {
    /**
     * Works only inside RKPromoterCenterActivity; the cast fails in any other host.
     */
    private val host get() = activity as RKPromoterCenterActivity

    override fun rows(): List<String> = ArrayList(host.promoterEmails)

    override fun onRefresh(action: () -> Unit) {
        host.refreshAction = action
    }
}
