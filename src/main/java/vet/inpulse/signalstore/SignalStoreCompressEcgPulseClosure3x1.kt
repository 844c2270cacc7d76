/*
 * Suspend closure that replaces one uncompressed ECG pulse row with its compressed form.
 */
package vet.inpulse.signalstore

import kotlinx.coroutines.CoroutineScope

/**
 * The caller builds both rows; this class only writes them.
 */
internal class SignalStoreCompressEcgPulseClosure3x1(
    private val store: SignalStore,
    private val compressed: EcgPulseV1,
    private val uncompressed: EcgPulseV1Uncompressed,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Swap the uncompressed row for the compressed one in one transaction
        store.db.transaction {
            // The insert comes before the delete, and both are in one transaction, so a failure
            // leaves the uncompressed row in place.
            store.db.queryQueries.insertEcgPulseWaveform(compressed)
            store.db.queryQueries.deleteEcgPulseUncompressed(uncompressed.id)
        }
    }
}
