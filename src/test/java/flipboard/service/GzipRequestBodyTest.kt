package flipboard.service

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody
import okio.Buffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.zip.Inflater

class GzipRequestBodyTest {

    @Test
    fun writesDeflatedBytesOfTheWrappedBody() {
        val bytes = (0 until 4000).map { "event $it;".toByteArray() }.reduce { a, b -> a + b }
        val wrapped = bytes.toRequestBody("application/json".toMediaType())
        val body = GzipRequestBody(wrapped)

        val sink = Buffer()
        body.writeTo(sink)
        val inflater = Inflater()
        inflater.setInput(sink.readByteArray())
        val out = ByteArray(bytes.size + 16)
        val n = inflater.inflate(out)

        assertEquals(true, inflater.finished())
        assertArrayEquals(bytes, out.copyOf(n))
        assertEquals(wrapped.contentType(), body.contentType())
    }
}
