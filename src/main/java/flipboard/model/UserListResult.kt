package flipboard.model

/** A page of people, as the API server answers it: their sections, and the next page's key, none at the end. */
class UserListResult {
    @JvmField
    var items: List<FeedSectionLink>? = null
    @JvmField
    var pageKey: String? = null
}
