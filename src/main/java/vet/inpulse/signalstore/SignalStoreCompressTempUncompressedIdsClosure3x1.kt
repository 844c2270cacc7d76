package vet.inpulse.signalstore

import kotlinx.coroutines.CoroutineScope

// Ids of the rows that are not compressed yet
internal class SignalStoreCompressTempUncompressedIdsClosure3x1(
    private val store: SignalStore,
) : suspend (CoroutineScope) -> List<String> {

    /**
     * An empty list, not null, comes back when no temperature row is pending.
     */
    override suspend fun invoke(scope: CoroutineScope): List<String> =
        store.db.queryQueries.listTempUncompressedIds().executeAsList()
}
