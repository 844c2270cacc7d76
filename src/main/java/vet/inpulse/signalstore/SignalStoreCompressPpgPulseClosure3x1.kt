/*
 * Suspend closure that replaces one uncompressed PPG pulse row with its compressed form.
 */
package vet.inpulse.signalstore

import kotlinx.coroutines.CoroutineScope

/**
 * Both rows come from the caller; the deleted id is taken from the uncompressed row.
 */
internal class SignalStoreCompressPpgPulseClosure3x1(
    private val store: SignalStore,
    private val compressed: PpgPulseV1,
    private val uncompressed: PpgPulseV1Uncompressed,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Swap the uncompressed row for the compressed one in one transaction
        store.db.transaction {
            // Both steps share one transaction, so the two tables never show the same pulse twice
            // or lose it.
            store.db.queryQueries.insertPpgPulseWaveform(compressed)
            store.db.queryQueries.deletePpgPulseUncompressed(uncompressed.id)
        }
    }
}
