/*
 * Checks that NIBP recordings inserted from a list and from an array slice load back with their
 * raw data, metadata, timestamp and sampling rate, are sized by their data blob, and are listed
 * only under their own record.
 */
package vet.inpulse.signalstore

import kotlinx.coroutines.runBlocking
import vet.inpulse.signalstore.data.NibpData
import vet.inpulse.signalstore.data.NibpItem
import vet.inpulse.signalstore.data.NibpMetadata
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull

class NibpTest {
    @Test
    fun insertsThroughBothFormsAndLoadsBack() = runBlocking {
        SignalStore.openAsTemp("nibp.inpdat").use { store ->
            store.insertRecord("rec")
            store.insertRecord("other")
            val meta = NibpMetadata(systolic = 120f, diastolic = 80f, mean = 93.5f)
            val listRaw = listOf(10.5f, 150.25f, 149f, 120.75f, 80f, 3f)
            store.insertNibp("rec", "n1", 250f, 2_000L, 2, listRaw, meta)
            val array = FloatArray(10) { it * 1.5f + 0.25f }
            // Offset 3 and length 4 take elements 3 to 6 of it * 1.5 + 0.25, that is 4.75, 6.25,
            // 7.75 and 9.25.
            store.insertNibp("rec", "n2", 125.5f, 1_000L, 1, array, null, offset = 3, length = 4)
            store.insertNibp("other", "n3", 100f, 500L, 0, listOf(1f), null)

            val n1 = store.loadNibp("n1")!!
            // rawData is taken from the loaded value itself because FloatArray equality is by
            // reference; the array contents are checked on the next line.
            assertEquals(NibpData("n1", "rec", 2_000L, 2, n1.rawData, meta), n1)
            assertContentEquals(listRaw.toFloatArray(), n1.rawData)
            val n2 = store.loadNibp("n2")!!
            assertEquals(NibpData("n2", "rec", 1_000L, 1, n2.rawData, null), n2)
            assertContentEquals(array.copyOfRange(3, 7), n2.rawData)

            for ((id, rate) in listOf("n1" to 250.0, "n2" to 125.5)) {
                // The sampling rate is read from the raw row, since NibpData as built here takes
                // no rate; 125.5 checks that a fractional rate is kept.
                val row = store.db.queryQueries.getNIBPRecording(id).executeAsOne()
                assertEquals(rate, row.sampling_rate, id)
                assertEquals(row.data_.size.toLong(), store.getNibpByteSize(id), id)
            }
            // n3 belongs to record other and must not appear; sorting removes any dependence on
            // query order.
            assertEquals(
                listOf(NibpItem("n1", 2_000L), NibpItem("n2", 1_000L)),
                store.listNibpWaveformsFromRecord("rec").sortedBy { it.id },
            )
            // An unknown id loads as null.
            assertNull(store.loadNibp("unknown"))
        }
    }
}
