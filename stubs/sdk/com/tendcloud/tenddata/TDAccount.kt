// Stand-in for the TalkingData analytics SDK (com.tendcloud.tenddata): the account kinds the app reports.
package com.tendcloud.tenddata

class TDAccount {

    enum class AccountType { REGISTERED, TYPE1 }
}
