/*
 * Checks that PPG red and infrared values are stored as one chunk per insert call, numbered in
 * sequence, decoded back through each chunk's storage, sized by their blobs and timed per record
 * at each waveform's own rate, and that channels of unequal length are refused without writing any
 * chunk.
 */
package vet.inpulse.signalstore

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.time.Duration.Companion.milliseconds
import kotlinx.coroutines.runBlocking
import vet.inpulse.libcomm.core.device.data.PpgData
import vet.inpulse.signalstore.data.PpgItem

class PpgTest {
    /**
     * readFloatArray yields an array and a count of valid values; only the first n are samples, so
     * the copy drops the rest.
     */
    private fun PpgDataV1.decode(blob: ByteArray) =
        storage.readFloatArray(blob).let { (values, n) -> values.copyOf(n) }

    @Test
    fun chunksAreStoredListedSizedAndTimed() = runBlocking {
        SignalStore.openAsTemp("ppg.inpdat").use { store ->
            store.insertRecord("r1")
            store.insertRecord("r2")
            store.createPpgWaveform("w1", "r1", 1_700_000_000_000, 250f)
            store.createPpgWaveform("w2", "r2", 1_700_000_000_500, 250f)
            store.insertPpgWaveformData("w1", floatArrayOf(1f, 2.5f, -3f), floatArrayOf(4f, 5f, 6f))
            val samples = List(6) { PpgData(red = 10f + it, infrared = 20f + it) }
            // Offset 2 and length 3 take samples 2 to 4, giving red 12, 13, 14 and infrared 22,
            // 23, 24.
            store.insertPpgWaveformData("w1", samples, offset = 2, length = 3)
            store.insertPpgWaveformData("w2", floatArrayOf(7f), floatArrayOf(8f))

            assertEquals(listOf(PpgItem("w1", 250f, 1_700_000_000_000)), store.listPpgWaveformsFromRecord("r1"))
            val chunks = store.db.queryQueries.listPpgWaveformData("w1").executeAsList()
            // Each call on w1 becomes one chunk, sequence 0 and then 1, holding 3 samples each;
            // w2's insert does not appear here.
            assertEquals(listOf(0L, 1L), chunks.map { it.sequence })
            assertEquals(listOf(3L, 3L), chunks.map { it.samples })
            assertContentEquals(floatArrayOf(1f, 2.5f, -3f), chunks[0].decode(chunks[0].red))
            assertContentEquals(floatArrayOf(4f, 5f, 6f), chunks[0].decode(chunks[0].ir))
            assertContentEquals(floatArrayOf(12f, 13f, 14f), chunks[1].decode(chunks[1].red))
            assertContentEquals(floatArrayOf(22f, 23f, 24f), chunks[1].decode(chunks[1].ir))

            // w1's byte size is the total length of the red and ir blobs of its chunks.
            assertEquals(chunks.sumOf { it.red.size + it.ir.size }.toLong(), store.getPpgWaveformByteSize("w1"))
            // 6 samples of r1 at 250 samples a second; r2's chunk is not counted
            assertEquals(24.milliseconds, store.totalPpgRecordedTime("r1"))

            // a waveform with no chunks has no bytes; each waveform is timed at its own rate
            store.createPpgWaveform("w3", "r2", 0, 125f)
            assertEquals(0L, store.getPpgWaveformByteSize("w3"))
            store.insertPpgWaveformData("w3", floatArrayOf(1f, 2f), floatArrayOf(3f, 4f))
            // w2 has 1 sample at 250 a second (4 ms) and w3 has 2 at 125 a second (16 ms): 20 ms
            // in all.
            assertEquals(20.milliseconds, store.totalPpgRecordedTime("r2"))
        }
    }

    @Test
    fun redAndInfraredOfDifferentLengthsAreRefused() = runBlocking {
        SignalStore.openAsTemp("ppg-mismatch.inpdat").use { store ->
            store.insertRecord("r1")
            store.createPpgWaveform("w1", "r1", 0, 250f)
            assertFailsWith<IllegalArgumentException> {
                // Red has 2 values and infrared only 1.
                store.insertPpgWaveformData("w1", floatArrayOf(1f, 2f), floatArrayOf(1f))
            }
            // The refused call leaves no chunk behind.
            assertEquals(emptyList(), store.db.queryQueries.listPpgWaveformData("w1").executeAsList())
        }
    }
}
