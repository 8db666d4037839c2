/*
 * Turns the withdraw center's records, JSON objects as text, into rows, showing each status code
 * as a localized string.
 */
package net.s17s.s17ray.fragment.promoter

import net.s17s.s17ray.R
import net.s17s.s17ray.utils.ThreadUtils
import net.s17s.s17ray.view.promoter.RKPromoterWithdrawCenterActivity

/** Withdraw records, one row each: date, amount, the Alipay account and the record's state. */
class WithdrawFragment : PromoterRowsFragment() {
    private val host get() = activity as RKPromoterWithdrawCenterActivity

    /**
     * Copied before mapping, so the rows come from a fixed snapshot of the host's list.
     */
    override fun rows(): List<String> = ArrayList(host.withdraws).map { entry ->
        val json = ThreadUtils.parseJsonObject(entry)
        // An entry that isn't a JSON object shows as raw text. Otherwise, amount 50 and status 1
        // give, for example, ¥50.00 followed by the paid text.
        if (json == null) entry else String.format("%s  ¥%.2f  %s  %s", json.optString("created_at"), json.optDouble("amount", 0.0),
            json.optString("alipay_account"), getString(statusText(json.optInt("status"))))
    }

    /** 0 waiting to be paid, 1 paid, 2 refused. */
    private fun statusText(status: Int): Int = when (status) {
        1 -> R.string.promoter_withdraw_paid
        2 -> R.string.promoter_withdraw_refused
        else -> R.string.promoter_withdraw_pending
    }

    override fun onRefresh(action: () -> Unit) {
        host.refreshAction = action
    }
}
