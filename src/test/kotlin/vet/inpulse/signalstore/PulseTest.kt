/*
 * Checks ECG and PPG pulse timestamps inserted from an array slice or appended in batches: each
 * loads back with its algorithm metadata, or null metadata, keeps its size before compression, and
 * after the compression pass is still listed under its record and loads the same timestamps.
 */
package vet.inpulse.signalstore

import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking
import vet.inpulse.core.models.utils.SignalProcessingAlgorithmVersion
import vet.inpulse.signalstore.data.EcgPulseMetadata
import vet.inpulse.signalstore.data.PpgPulseMetadata

class PulseTest {
    /**
     * The last value 9 is out of order; offset 1 and length 3 select indices 1 to 3, while p0
     * stores all five values.
     */
    private val t = longArrayOf(1_700_000_000_000, 1_700_000_000_800, 1_700_000_001_650, 1_700_000_002_400, 9)

    @Test
    fun ecgPulseInsertAppendCompressAndLoad() = runBlocking {
        SignalStore.openAsTemp("ecg-pulse.inpdat").use { store ->
            store.insertRecord("r1")
            store.insertEcgPulse("r1", "e1", t, SignalProcessingAlgorithmVersion(3), offset = 1, length = 3)
            store.appendEcgPulse("r1", "e2", listOf(100L, 200L))
            // A second append to the same id extends the existing pulse, so e2 loads as 100, 200,
            // 300.
            store.appendEcgPulse("r1", "e2", listOf(300L))

            val e1 = store.loadEcgPulse("e1")!!
            assertContentEquals(t.copyOfRange(1, 4), e1.timestamps)
            assertEquals(EcgPulseMetadata.V1(3), e1.metadata)
            assertContentEquals(longArrayOf(100, 200, 300), store.loadEcgPulse("e2")!!.timestamps)

            // After compression both pulses must still be listed and load the same timestamps as
            // before.
            store.compressEcgPulse()
            assertEquals(listOf("e1", "e2"), store.listEcgPulseWaveformsFromRecord("r1").map { it.id }.sorted())
            assertContentEquals(longArrayOf(100, 200, 300), store.loadEcgPulse("e2")!!.timestamps)
            assertContentEquals(t.copyOfRange(1, 4), store.loadEcgPulse("e1")!!.timestamps)
        }
    }

    @Test
    fun ppgPulseInsertAppendCompressLoadAndSize() = runBlocking {
        SignalStore.openAsTemp("ppg-pulse.inpdat").use { store ->
            store.insertRecord("r1")
            store.insertPpgPulse("r1", "p1", t, SignalProcessingAlgorithmVersion(5), offset = 1, length = 3)
            // Null metadata must load back as null.
            store.insertPpgPulse("r1", "p0", t, null)
            store.appendPpgPulseUncompressed("r1", "p2", listOf(100L, 200L))
            store.appendPpgPulseUncompressed("r1", "p2", listOf(300L))

            val p1 = store.loadPpgPulse("p1")!!
            assertContentEquals(t.copyOfRange(1, 4), p1.timestamps)
            assertEquals(PpgPulseMetadata.V1(5), p1.metadata)
            val p0 = store.loadPpgPulse("p0")!!
            assertContentEquals(t, p0.timestamps)
            assertNull(p0.metadata)
            val p1Blob = store.db.queryQueries.getPpgPulseWaveform("p1").executeAsOne().data_
            assertEquals(p1Blob.size.toLong(), store.getPpgPulseByteSize("p1"))
            // Before compression p2's size is 3 timestamps of 8 bytes each, 24 bytes.
            assertEquals(3L * Long.SIZE_BYTES, store.getPpgPulseByteSize("p2"))

            store.compressPpgPulse()
            // p0 and p1, inserted directly, are still listed next to p2 after compression.
            assertEquals(listOf("p1", "p0", "p2").sorted(), store.listPpgPulseWaveformsFromRecord("r1").map { it.id }.sorted())
            assertContentEquals(longArrayOf(100, 200, 300), store.loadPpgPulse("p2")!!.timestamps)
        }
    }
}
