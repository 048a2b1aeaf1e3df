/*
 * Sync request; forceRefresh defaults to false, and Java also gets a user-only constructor.
 */
package flipboard.service

class SyncUserRequest @JvmOverloads constructor(user: User, val forceRefresh: Boolean = false) : UserRequest(user)
