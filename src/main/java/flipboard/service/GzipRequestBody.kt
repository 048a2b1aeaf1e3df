/*
 * Wraps another request body and deflate-compresses its bytes while writing, keeping the wrapped
 * content type and reporting an unknown length.
 */
package flipboard.service

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink
import okio.DeflaterSink
import okio.buffer
import java.io.IOException
import java.util.zip.Deflater

class GzipRequestBody(private val delegate: RequestBody) : RequestBody() {
    override fun contentType(): MediaType? {
        return delegate.contentType()
    }

    override fun contentLength(): Long {
        return -1 // We don't know the compressed length in advance!
    }

    @Throws(IOException::class)
    override fun writeTo(sink: BufferedSink) {
        val gzipSink = DeflaterSink(sink, Deflater()).buffer()
        // Closing the buffered deflater sink finishes the compressed stream and flushes its last
        // bytes.
        gzipSink.use {
            delegate.writeTo(it)
        }
    }
}
