package flipboard.model

/** The user's state that the API server keeps. */
class UserState {
    class Data

    class MutedAuthor
}
