/*
 * Checks how NovelApi maps HTTP error statuses to messages and what an incomplete outline reply
 * throws, against a mock server and without Robolectric.
 */
package cn.garnelor.novel.net

import cn.garnelor.novel.backend
import okhttp3.mockwebserver.MockResponse
import org.json.JSONException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class NovelApiTest {
    private val server = backend()

    @After fun stop() = server.shutdown()

    @Test
    fun errorStatusesMapToTheirMessages() {
        // One reply is queued per call; 502 and 504 share the retry message, and any other status
        // becomes "HTTP code".
        val messages = listOf(502, 504, 418).map { code ->
            server.enqueue(MockResponse().setResponseCode(code))
            assertThrows(NovelApiException::class.java) { NovelApi.generateChapter("t", "s", emptyList(), 1, emptyList()) }.message
        }
        assertEquals(listOf("生成超时或服务异常，请重试", "生成超时或服务异常，请重试", "HTTP 418"), messages)
    }

    @Test
    fun outlineWithoutChaptersThrows() {
        server.enqueue(MockResponse().setBody("""{"title":"t","summary":"s"}"""))
        // A reply without chapters fails while its JSON is read, not as a NovelApiException.
        assertThrows(JSONException::class.java) { NovelApi.generateOutline("p") }
    }
}
