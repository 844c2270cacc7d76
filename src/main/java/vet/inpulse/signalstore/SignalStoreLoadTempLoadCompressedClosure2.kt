/*
 * Suspend closure that rebuilds TempData from a compressed temperature row. Timestamps are decoded
 * through the store. Each of the two temperature channels is decoded only if its blob is present.
 * Every timestamp then becomes one sample.
 */
package vet.inpulse.signalstore

import kotlinx.coroutines.CoroutineScope
import vet.inpulse.core.models.record_data.TempSample
import vet.inpulse.signalstore.data.TempData

internal class SignalStoreLoadTempLoadCompressedClosure2(
    private val store: SignalStore,
    private val loaded: TempV1,
) : suspend (CoroutineScope) -> TempData {

    override suspend fun invoke(scope: CoroutineScope): TempData {
        val timestamps = store.loadTimestamps(loaded.timestamp_storage, loaded.timestamp)
        // A null blob leaves its channel null and skips decoding.
        val temp1 = loaded.temp1?.let { loaded.temp_storage.readFloatArray(it).first }
        val temp2 = loaded.temp2?.let { loaded.temp_storage.readFloatArray(it).first }
        // A missing channel gives Float.NaN in every sample, so a row with only temp1 yields
        // samples like (t, 36.5, NaN).
        val samples = timestamps.mapIndexed { i, timestamp ->
            TempSample(timestamp, temp1?.get(i) ?: Float.NaN, temp2?.get(i) ?: Float.NaN)
        }
        return TempData(loaded.id, loaded.record_id, loaded.meta, samples)
    }
}
