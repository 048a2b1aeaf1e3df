/*
 * Checks that GzipRequestBody writes the wrapped body compressed and keeps its content type. It
 * inflates what was written and compares the result byte for byte with the input.
 */
package flipboard.service

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.zip.Inflater

class GzipRequestBodyTest {

    @Test
    fun writesDeflatedBytesOfTheWrappedBody() {
        // 4000 entries such as "event 12;" make a body of tens of kilobytes with much repetition.
        val bytes = (0 until 4000).joinToString("") { "event $it;" }.toByteArray()
        val wrapped = RequestBody.create(MediaType.get("application/json"), bytes)
        val body = GzipRequestBody(wrapped)

        val sink = Buffer()
        body.writeTo(sink)
        // An Inflater with default settings reads zlib-wrapped deflate data.
        val inflater = Inflater()
        inflater.setInput(sink.readByteArray())
        val out = ByteArray(bytes.size + 16)
        val n = inflater.inflate(out)

        // finished() being true means the whole compressed stream was consumed in one inflate
        // call, into a buffer 16 bytes larger than the input.
        assertEquals(true, inflater.finished())
        assertArrayEquals(bytes, out.copyOf(n))
        assertEquals(wrapped.contentType(), body.contentType())
    }
}
