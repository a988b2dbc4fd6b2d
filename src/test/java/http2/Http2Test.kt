/*
 * Tests the HTTP/2 Settings store and the no-op stream listener. Settings keeps values by id,
 * merge copies only the ids the other store has set, and the getters fall back to defaults for
 * unset ids. StreamListener.NO_OP accepts every stream and discards any data it is given.
 */
package http2

import okhttp3.internal.http2.ErrorCode
import okhttp3.internal.http2.Header
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class Http2Test {

    @Test
    fun mergeAddsOnlyTheOtherSettingsValues() {
        // Here id 4 holds the max concurrent streams and id 7 the initial window size, as the
        // getters below read them. Id 1 is unset, so the header table size reads -1.
        val settings = Settings().set(4, 100).set(7, 16384)
        assertEquals(-1, settings.getHeaderTableSize())
        // Ids 1, 7 and 5 are copied, with 7 overwriting 16384 by 32768. Ids 10 and -1 are not
        // kept, so after the merge ids 1, 4, 5 and 7 make size 4.
        settings.merge(Settings().set(1, 4096).set(7, 32768).set(5, 20000).set(10, 1).set(-1, 1))
        assertEquals(4096, settings.getHeaderTableSize())
        assertEquals(100, settings.getMaxConcurrentStreams())
        assertEquals(32768, settings.getInitialWindowSize())
        // A set max frame size wins over the fallback passed in.
        assertEquals(20000, settings.getMaxFrameSize(16384))
        assertEquals(4, settings.size())
        // Unset values fall back: 65535 for the window size, the argument for the frame size, and
        // Int.MAX_VALUE for concurrent streams.
        assertEquals(65535, Settings().getInitialWindowSize())
        assertEquals(16384, Settings().getMaxFrameSize(16384))
        assertEquals(Int.MAX_VALUE, Settings().getMaxConcurrentStreams())
    }

    @Test
    fun noOpListenerAcceptsStreamsAndSkipsTheirData() {
        val source = Buffer().writeUtf8("framebody")
        // NO_OP skips exactly the 5 bytes it is told about and leaves the rest in the source.
        assertTrue(StreamListener.NO_OP.onData(3, source, 5, false))
        assertEquals("body", source.readUtf8())
        assertTrue(StreamListener.NO_OP.onRequest(3, listOf(Header(":path", "/"))))
        assertTrue(StreamListener.NO_OP.onHeaders(3, emptyList(), true))
        StreamListener.NO_OP.onReset(3, ErrorCode.CANCEL)
        assertEquals("stream was reset: CANCEL", StreamResetException(ErrorCode.CANCEL).message)
    }
}
