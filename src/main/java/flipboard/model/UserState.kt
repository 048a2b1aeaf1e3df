package flipboard.model

import flipboard.service.Account

/** The user's state that the API server keeps. */
class UserState {
    var data: Data? = null

    class Data {
        var tocSections: List<TocSection> = emptyList()
        var accounts: List<Account> = emptyList()
        var magazines: List<Magazine> = emptyList()
        /** Whether the user's likes are kept private. */
        var privateLikes = false
        var tvPitchEnabled = false
    }

    class MutedAuthor
}

/** Whether the user may watch TV: the API server's answer from the thanks account's subscription. */
class TvEligibility {
    var eligibility = false
}
