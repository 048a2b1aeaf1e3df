package flipboard.model

import flipboard.service.Account

/** The user's state that the API server keeps. */
class UserState {
    var data: Data? = null

    class Data {
        var tocSections: List<TocSection> = emptyList()
        var accounts: List<Account> = emptyList()
    }

    class MutedAuthor
}
