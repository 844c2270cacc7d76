/*
 * Checks temperature, capnography and SpO2 series: samples appended in two batches to an
 * uncompressed row load back whole, report a fixed byte size per sample, and survive the
 * compression pass, which removes the uncompressed row. Compressed inserts of 200 samples load
 * back and are listed ahead of uncompressed waveforms, and temperature arrays shorter than their
 * timestamps are refused without writing anything.
 */
package vet.inpulse.signalstore

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import vet.inpulse.core.models.record_data.CapnoSample
import vet.inpulse.core.models.record_data.Spo2Sample
import vet.inpulse.core.models.record_data.TempSample

class SeriesTest {
    private val rec = "rec"
    private val t0 = 1_700_000_000_000L // big-endian bytes start with zeros

    @Test
    fun tempAppendAppendLoadCompressLoad() = runBlocking {
        SignalStore.openAsTemp("temp.inpdat").use { store ->
            store.insertRecord(rec)
            val a = listOf(TempSample(t0, 38.5f, 0f), TempSample(t0 + 1000, 38.6f, 37.1f))
            val b = listOf(TempSample(t0 + 2000, 38.7f, 37.2f))
            store.appendTempDataUncompressed(rec, "w", a)
            // The second append extends w rather than creating a second waveform.
            store.appendTempDataUncompressed(rec, "w", b)
            assertEquals(a + b, store.loadTemp("w")?.samples)
            // 16 bytes a temperature sample before compression, so three samples take 48.
            assertEquals(3L * 16, store.getTempWaveformSizeBytes("w"))
            store.compressTemp()
            // After compressTemp, w is listed once.
            assertEquals(listOf("w"), store.listTempWaveformsFromRecord(rec).map { it.id })
            assertEquals(a + b, store.loadTemp("w")?.samples)
            // Compression removes the uncompressed row.
            assertNull(store.db.queryQueries.getTempWaveformUncompressed("w").executeAsOneOrNull())
        }
    }

    @Test
    fun capnoAppendAppendLoadCompressLoad() = runBlocking {
        SignalStore.openAsTemp("capno.inpdat").use { store ->
            store.insertRecord(rec)
            // The batches include zero values, which must round-trip like the others.
            val a = listOf(CapnoSample(t0, 0, 38, 12), CapnoSample(t0 + 1000, 1, 40, 0))
            val b = listOf(CapnoSample(t0 + 2000, 0, 41, 14))
            store.appendCapnoWaveformUncompressed(rec, "w", a)
            store.appendCapnoWaveformUncompressed(rec, "w", b)
            assertEquals(a + b, store.loadCapno("w")?.samples)
            // 11 bytes a capno sample before compression, so three samples take 33.
            assertEquals(3L * 11, store.getCapnoWaveformByteSize("w"))
            store.compressCapno()
            assertEquals(listOf("w"), store.listCapnoWaveformsFromRecord(rec).map { it.id })
            assertEquals(a + b, store.loadCapno("w")?.samples)
            assertNull(store.db.queryQueries.getCapnoWaveformUncompressed("w").executeAsOneOrNull())
        }
    }

    @Test
    fun spo2AppendAppendLoadCompressLoad() = runBlocking {
        SignalStore.openAsTemp("spo2.inpdat").use { store ->
            store.insertRecord(rec)
            val a = listOf(Spo2Sample(t0, 97f), Spo2Sample(t0 + 1000, 0f))
            val b = listOf(Spo2Sample(t0 + 2000, 98.5f))
            store.appendSpo2(rec, "w", a)
            store.appendSpo2(rec, "w", b)
            assertEquals(a + b, store.loadSpo2("w")?.samples)
            // 12 bytes an SpO2 sample before compression, so three samples take 36.
            assertEquals(3L * 12, store.getSpo2ByteSize("w"))
            store.compressSpo2()
            assertEquals(listOf("w"), store.listSpo2WaveformsFromRecord(rec).map { it.id })
            assertEquals(a + b, store.loadSpo2("w")?.samples)
            assertNull(store.db.queryQueries.getSpo2WaveformUncompressed("w").executeAsOneOrNull())
        }
    }

    // 200 samples: more than the 128 the decoders allocate at first
    @Test
    fun compressedInsertLoadsBackAndIsListedBeforeUncompressed() = runBlocking {
        SignalStore.openAsTemp("insert.inpdat").use { store ->
            store.insertRecord(rec)
            val n = 200
            // Steps of 1000 ms plus it % 3 give times t0, t0 + 1001, t0 + 2002, t0 + 3000, so
            // consecutive differences are 1001, 1001, 998 and not constant.
            val ts = LongArray(n) { t0 + it * 1000L + (it % 3) }
            val f1 = FloatArray(n) { 36f + it / 100f }
            val f2 = FloatArray(n) { 37f - it / 100f }
            val b1 = ByteArray(n) { (it % 50).toByte() }
            val b2 = ByteArray(n) { (it % 7).toByte() }
            val b3 = ByteArray(n) { (it % 30).toByte() }
            store.insertTempWaveform(rec, "c", ts, f1, f2)
            // The same id c is used for all three series types, and each loads back its own
            // samples.
            store.insertCapnoWaveform(rec, "c", ts, etco2 = b1, ico2 = b2, respirationRate = b3)
            store.insertSpo2(rec, "c", ts, f1)
            assertEquals(List(n) { TempSample(ts[it], f1[it], f2[it]) }, store.loadTemp("c")?.samples)
            assertEquals(
                List(n) { CapnoSample(ts[it], b2[it].toInt(), b1[it].toInt(), b3[it].toInt()) },
                store.loadCapno("c")?.samples,
            )
            assertEquals(List(n) { Spo2Sample(ts[it], f1[it]) }, store.loadSpo2("c")?.samples)
            assertTrue(store.getTempWaveformSizeBytes("c") > 0)

            store.appendTempDataUncompressed(rec, "u", listOf(TempSample(t0, 1f, 2f)))
            store.appendCapnoWaveformUncompressed(rec, "u", listOf(CapnoSample(t0, 1, 2, 3)))
            store.appendSpo2(rec, "u", listOf(Spo2Sample(t0, 1f)))
            // For each type the compressed c is listed before the uncompressed u.
            assertEquals(listOf("c", "u"), store.listTempWaveformsFromRecord(rec).map { it.id })
            assertEquals(listOf("c", "u"), store.listCapnoWaveformsFromRecord(rec).map { it.id })
            assertEquals(listOf("c", "u"), store.listSpo2WaveformsFromRecord(rec).map { it.id })
        }
    }

    @Test
    fun insertTempWaveformRefusesMismatchedLengths() = runBlocking {
        SignalStore.openAsTemp("mismatch.inpdat").use { store ->
            store.insertRecord(rec)
            val ts = longArrayOf(t0, t0 + 1000)
            val two = floatArrayOf(1f, 2f)
            val one = floatArrayOf(1f)
            // A float array shorter than the timestamps is refused in either position.
            assertFailsWith<IllegalArgumentException> { store.insertTempWaveform(rec, "w", ts, one, two) }
            assertFailsWith<IllegalArgumentException> { store.insertTempWaveform(rec, "w", ts, two, one) }
            // A refused insert leaves no waveform listed.
            assertTrue(store.listTempWaveformsFromRecord(rec).isEmpty())
        }
    }
}
