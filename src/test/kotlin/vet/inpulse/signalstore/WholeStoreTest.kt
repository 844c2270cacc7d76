/*
 * Checks SignalStore.compress and the first and last saved timestamps of a record. The first test
 * fills one record with every series kind, compares loads and the span before and after compress,
 * then requires the uncompressed tables to be empty and the SQLite free list to hold no pages. The
 * second test gives each kind two series whose ids sort against time order. The third shows that a
 * record holding only SpO2 samples has no span.
 */
package vet.inpulse.signalstore

import java.sql.DriverManager
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import vet.inpulse.core.models.record_data.CapnoSample
import vet.inpulse.core.models.record_data.Spo2Sample
import vet.inpulse.core.models.record_data.TempSample

class WholeStoreTest {
    @Test
    fun compressKeepsEverySeriesAndTheSavedSpan() = runBlocking {
        SignalStore.openAsTemp("whole.inpdat").use { store ->
            val spo2 = listOf(Spo2Sample(1_500, 97.5f), Spo2Sample(1_600, 98f))
            val capno = listOf(CapnoSample(1_000, 1, 35, 12), CapnoSample(1_700, 2, 36, 13))
            // These are 3000 samples at timestamps 2000 through 4999, so the last one sets the end
            // of the span.
            val temp = List(3_000) { TempSample(2_000L + it, 38f + it / 1_000f, 37.5f) }
            store.insertRecord("r")
            store.createEcgWaveform("ecg", "r", 1_000, 250f, 1)
            store.createPpgWaveform("ppg", "r", 1_100, 250f)
            store.insertNibp("r", "nibp", 600f, 1_200, 0, floatArrayOf(1f), null)
            // Two appends to the same pulse id must load as one series: 900, 1300, 1400.
            store.appendEcgPulse("r", "ep", listOf(900L, 1_300L))
            store.appendEcgPulse("r", "ep", listOf(1_400L))
            store.appendPpgPulseUncompressed("r", "pp", listOf(1_310L, 1_410L))
            store.appendSpo2("r", "s", spo2)
            store.appendCapnoWaveformUncompressed("r", "c", capno)
            store.appendTempDataUncompressed("r", "t", temp)
            // The order here matches the list built by loads().
            val expected = listOf(listOf(900L, 1_300L, 1_400L), listOf(1_310L, 1_410L), spo2, capno, temp)
            suspend fun loads() = listOf(
                store.loadEcgPulse("ep")!!.timestamps.toList(),
                store.loadPpgPulse("pp")!!.timestamps.toList(),
                store.loadSpo2("s")!!.samples,
                store.loadCapno("c")!!.samples,
                store.loadTemp("t")!!.samples,
            )
            assertEquals(expected, loads())
            // The span starts at the 900 ECG pulse, earlier than the waveforms at 1000–1200. It
            // ends at the last temperature sample, 4999.
            assertEquals(900L..4_999L, store.loadFirstAndLastSavedTimestamps("r"))

            store.compress()

            assertEquals(expected, loads())
            assertEquals(900L..4_999L, store.loadFirstAndLastSavedTimestamps("r"))
            val q = store.db.queryQueries
            // Collects the ids left in the uncompressed table of each of the five appended kinds;
            // compress must have emptied all of them.
            val left = listOf(
                q.listEcgPulseUncompressedIds(), q.listPpgPulseUncompressedIds(), q.listSpo2UncompressedIds(),
                q.listCapnoUncompressedIds(), q.listTempUncompressedIds(),
            ).flatMap { it.executeAsList() }
            assertEquals(emptyList(), left)
            // VACUUM leaves no free pages behind the deleted uncompressed rows
            val free = DriverManager.getConnection("jdbc:sqlite:${store.path}").use { c ->
                c.createStatement().executeQuery("PRAGMA freelist_count").use { it.next(); it.getInt(1) }
            }
            assertEquals(0, free)
        }
    }

    @Test
    fun spanCoversEveryWaveformOfEachKindBeforeAndAfterCompress() = runBlocking {
        SignalStore.openAsTemp("span.inpdat").use { s ->
            val one = floatArrayOf(1f)
            // two waveforms per kind whose ids do not sort in time order (as random UUIDs may not)
            val fills = mapOf<String, suspend (String, String, Long) -> Unit>(
                "ecg" to { r, id, t -> s.createEcgWaveform(id, r, t, 250f, 1) },
                "ppg" to { r, id, t -> s.createPpgWaveform(id, r, t, 250f) },
                "nibp" to { r, id, t -> s.insertNibp(r, id, 600f, t, 0, one, null) },
                "ecgPulse" to { r, id, t -> s.appendEcgPulse(r, id, listOf(t, t + 10)) },
                "ppgPulse" to { r, id, t -> s.appendPpgPulseUncompressed(r, id, listOf(t, t + 10)) },
                "temp" to { r, id, t ->
                    s.appendTempDataUncompressed(r, id, listOf(TempSample(t, 1f, 1f), TempSample(t + 10, 1f, 1f)))
                },
                "capno" to { r, id, t ->
                    s.appendCapnoWaveformUncompressed(r, id, listOf(CapnoSample(t, 1, 1, 1), CapnoSample(t + 10, 1, 1, 1)))
                },
            )
            for ((r, fill) in fills) {
                s.insertRecord(r)
                // The "-b" id holds the earlier data at 100 and the "-a" id the later data at 300.
                // Sorting by id would therefore reverse time order, so the span must come from
                // timestamps.
                fill(r, "$r-b", 100)
                fill(r, "$r-a", 300)
            }
            // These three kinds add only their start time, so their span ends at 300. The other
            // kinds add a second point at t + 10, so theirs ends at 310.
            val oneTimestamp = setOf("ecg", "ppg", "nibp")
            val expected = fills.keys.associateWith { if (it in oneTimestamp) 100L..300L else 100L..310L }
            // Each record is named after its kind, so each span reflects only that kind's two
            // series.
            assertEquals(expected, fills.keys.associateWith { s.loadFirstAndLastSavedTimestamps(it) })
            s.compress()
            assertEquals(expected, fills.keys.associateWith { s.loadFirstAndLastSavedTimestamps(it) })
        }
    }

    @Test
    fun recordWithoutTimedDataHasNoSpan() = runBlocking {
        SignalStore.openAsTemp("empty.inpdat").use { store ->
            store.insertRecord("full")
            store.appendTempDataUncompressed("full", "t", listOf(TempSample(5, 1f, 1f)))
            store.insertRecord("empty")
            store.appendSpo2("empty", "s", listOf(Spo2Sample(7, 90f)))
            // The record holds only an SpO2 sample, and the temperature sample of the other record
            // must not leak into its span, so it gets null.
            assertNull(store.loadFirstAndLastSavedTimestamps("empty"))
        }
    }
}
