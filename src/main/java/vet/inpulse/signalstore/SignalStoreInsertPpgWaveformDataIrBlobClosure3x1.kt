/*
 * Suspend closure that encodes the whole IR float array into a byte blob with the captured storage
 * format.
 */
package vet.inpulse.signalstore

import kotlinx.coroutines.CoroutineScope

internal class SignalStoreInsertPpgWaveformDataIrBlobClosure3x1(
    private val storage: Storage,
    private val ir: FloatArray,
) : suspend (CoroutineScope) -> ByteArray {

    override suspend fun invoke(scope: CoroutineScope): ByteArray =
        storage.storeFloatArray(ir)
}
