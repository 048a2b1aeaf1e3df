package flipboard.service

/** The user of the app: an account on the API server, anonymous until a login. */
class User(@JvmField var uid: String? = null, private var anonymous: Boolean = true) {
    fun hasUid(): Boolean = uid != null

    fun isAnonymous(): Boolean = anonymous
}
