package flipboard.service

/** A new copy came from the server. */
class FileFetched(val data: ByteArray?) : SealedBase(true)

/**
 * The copy at hand: confirmed by the server (a 304), or, when [fallback] is set, the cached or
 * bundled copy used because the server was not asked or did not answer.
 */
class FileUnchanged(val data: ByteArray?, val fallback: Boolean) : SealedBase(true)

/** No copy is to be had. */
class FileUnavailable : SealedBase(false)
