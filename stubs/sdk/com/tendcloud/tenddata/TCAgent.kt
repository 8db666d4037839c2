// Stand-in for the TalkingData analytics SDK (com.tendcloud.tenddata), which cannot be had here:
// the account events the app reports are written to logcat instead of being uploaded.
package com.tendcloud.tenddata

import android.util.Log

object TCAgent {

    @JvmStatic
    fun onLogin(accountId: String, type: TDAccount.AccountType, name: String) = record("login", accountId, type, name)

    @JvmStatic
    fun onRegister(accountId: String, type: TDAccount.AccountType, name: String) = record("register", accountId, type, name)

    private fun record(event: String, accountId: String, type: TDAccount.AccountType, name: String) {
        Log.i("TCAgent", "$event account=$accountId type=$type name=$name")
    }
}
