/*
 * Suspend closure that turns a compressed capnography row into CapnoData. It decodes the
 * timestamps through the store. Then it decodes the etco2, ico2 and respiratory-rate blobs with
 * the row's value storage. Entries that share an index are zipped into one sample.
 */
package vet.inpulse.signalstore

import kotlinx.coroutines.CoroutineScope
import vet.inpulse.core.models.record_data.CapnoSample
import vet.inpulse.signalstore.data.CapnoData

internal class SignalStoreLoadCapnoLoadCompressedClosure2(
    private val store: SignalStore,
    private val loaded: CapnoV1,
) : suspend (CoroutineScope) -> CapnoData {

    /**
     * Each value array needs at least as many entries as there are timestamps, since every array
     * is indexed by the timestamp position.
     */
    override suspend fun invoke(scope: CoroutineScope): CapnoData {
        val timestamps = store.loadTimestamps(loaded.timestamp_storage, loaded.timestamp)
        // readIntArray returns a pair, and only its first part, the decoded array, is used.
        val etco2 = loaded.values_storage.readIntArray(loaded.etco2).first
        val ico2 = loaded.values_storage.readIntArray(loaded.ico2).first
        val respRate = loaded.values_storage.readIntArray(loaded.resp_rate).first
        // Argument order is timestamp, ico2, etco2, then respRate; for example, index 0 combines
        // timestamps[0] with ico2[0], etco2[0] and respRate[0].
        val samples = timestamps.mapIndexed { i, timestamp -> CapnoSample(timestamp, ico2[i], etco2[i], respRate[i]) }
        return CapnoData(loaded.id, loaded.record_id, loaded.meta, samples)
    }
}
