/*
 * Suspend closure that splits PPG data into channels and encodes each one to a byte blob. Each
 * channel's encoding starts as its own async job on the store's process context within the given
 * scope. awaitAll then waits for every job and keeps the list in channel order. All channels share
 * the same offset and length window.
 */
package vet.inpulse.signalstore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import vet.inpulse.libcomm.core.device.data.PpgData

internal class SignalStoreInsertPpgWaveformDataCompressedClosure(
    private val data: List<PpgData>,
    private val store: SignalStore,
    private val storage: Storage,
    private val offset: Int,
    private val length: Int,
) : suspend (CoroutineScope) -> List<ByteArray> {

    /**
     * If any encoding job fails, awaitAll throws and the whole call fails.
     */
    override suspend fun invoke(scope: CoroutineScope): List<ByteArray> {
        // RED and IR are compressed in parallel
        return separateInPpgChannels(data).map { channel ->
            scope.async(store.process) { storage.storeFloatArray(channel, offset, length) }
        }.awaitAll()
    }
}
