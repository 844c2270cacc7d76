/*
 * Suspend closure that encodes a list of ECG lead-off integers into a byte blob through the
 * captured storage format.
 */
package vet.inpulse.signalstore

import kotlinx.coroutines.CoroutineScope

internal class SignalStoreInsertEcgWaveformDataCompressedLeadOffDeferredClosure2x1x1(
    private val storage: Storage,
    private val uncompressed: List<Int>,
) : suspend (CoroutineScope) -> ByteArray {

    override suspend fun invoke(scope: CoroutineScope): ByteArray =
        storage.storeIntList(uncompressed)
}
