/*
 * Checks that ECG samples written in several chunks load back per channel in one continuous order,
 * and that the listing, sample count, recorded time and byte size all agree with the stored
 * chunks; a second test checks that chunks decoded with Deflate and no processor are trimmed to
 * their own sample counts.
 */
package vet.inpulse.signalstore

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.runBlocking
import vet.inpulse.libcomm.core.device.data.EcgData
import vet.inpulse.signalstore.data.EcgItem

class EcgTest {

    /**
     * Sample i holds lead values (from + i) * 0.5 and -(from + i) * 0.25, so calls with from 0 and
     * then from 6 build one unbroken ramp of 10 values per channel.
     */
    private fun samples(count: Int, from: Int) = List(count) { i ->
        EcgData(leads = floatArrayOf((from + i) * 0.5f, -(from + i) * 0.25f), leadOffs = i % 2)
    }

    @Test
    fun chunksLoadBackInOrderAndAreCounted() = runBlocking {
        SignalStore.openAsTemp("ecg.inpdat").use { store ->
            store.insertRecord("record")
            store.createEcgWaveform("ecg", "record", timestamp = 1_000L, samplingRate = 4f, channels = 2)
            store.insertEcgWaveformData("ecg", numChannels = 2, data = samples(6, from = 0))
            store.insertEcgWaveformData("ecg", numChannels = 2, data = samples(4, from = 6))
            // An empty batch must leave every total unchanged: 10 samples, and a byte size equal
            // to chunks 0 and 1 alone.
            store.insertEcgWaveformData("ecg", numChannels = 2, data = emptyList<EcgData>())

            val loaded = store.loadEcgWaveformData("ecg")!!
            assertContentEquals(FloatArray(10) { it * 0.5f }, loaded[0])
            assertContentEquals(FloatArray(10) { -it * 0.25f }, loaded[1])

            assertEquals(listOf(EcgItem("ecg", 1_000L, 4f, 2, 10)), store.listEcgWaveformsFromRecord("record"))
            assertEquals(10L, store.totalEcgSamples("ecg"))
            // 10 samples at 4 samples a second gives 2.5 seconds.
            assertEquals(2.5.seconds, store.totalEcgRecordedTime("record"))

            val chunks = (0L..1L).map { store.db.queryQueries.getEcgWaveformChunk("ecg", it).executeAsOne() }
            // Byte size is the sum of the d1, d2 and lead_off blob lengths over both chunks.
            val stored = chunks.sumOf { it.d1!!.size + it.d2!!.size + it.lead_off!!.size }.toLong()
            assertEquals(stored, store.getEcgWaveformByteSize("ecg"))
            // A waveform with no chunks reports 0 bytes.
            store.createEcgWaveform("empty", "record", timestamp = 0L, samplingRate = 4f, channels = 2)
            assertEquals(0L, store.getEcgWaveformByteSize("empty"))
        }
    }

    @Test
    fun chunksDecodedWithoutBufferLandInPlace() = runBlocking {
        // Deflate with no processor decodes from a stream, whose arrays are allocated larger than the samples
        val storage = Storage(DataType.Float32, null, Compression.Deflate)
        SignalStore.openAsTemp("ecg.inpdat").use { store ->
            store.insertRecord("record")
            store.createEcgWaveform("ecg", "record", timestamp = 0L, samplingRate = 250f, channels = 1)
            // Three and then two samples; if either chunk kept its larger decode array, extra
            // values would appear between 3f and 4f or after 5f.
            store.insertEcgWaveformData("ecg", 3, listOf(floatArrayOf(1f, 2f, 3f)), null, storage)
            store.insertEcgWaveformData("ecg", 2, listOf(floatArrayOf(4f, 5f)), null, storage)

            assertContentEquals(floatArrayOf(1f, 2f, 3f, 4f, 5f), store.loadEcgWaveformData("ecg")!![0])
        }
    }
}
