package vet.inpulse.signalstore

import kotlinx.coroutines.CoroutineScope

internal class SignalStoreCompressTempClosure3x1(
    private val store: SignalStore,
    private val compressed: TempV1,
    private val id: String,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Swap the uncompressed row for the compressed one in one transaction
        store.db.transaction {
            store.db.queryQueries.insertTempWaveform(compressed)
            store.db.queryQueries.deleteTempWaveformUncompressed(id)
        }
    }
}
