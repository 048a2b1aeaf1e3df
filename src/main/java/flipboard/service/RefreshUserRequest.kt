/*
 * Refresh request for a user; adds nothing to UserRequest.
 */
package flipboard.service

class RefreshUserRequest(user: User) : UserRequest(user)
