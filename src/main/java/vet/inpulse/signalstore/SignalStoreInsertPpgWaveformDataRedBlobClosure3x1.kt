/*
 * Suspend closure that encodes the whole red float array into a byte blob with the captured
 * storage format.
 */
package vet.inpulse.signalstore

import kotlinx.coroutines.CoroutineScope

internal class SignalStoreInsertPpgWaveformDataRedBlobClosure3x1(
    private val storage: Storage,
    private val red: FloatArray,
) : suspend (CoroutineScope) -> ByteArray {

    override suspend fun invoke(scope: CoroutineScope): ByteArray =
        storage.storeFloatArray(red)
}
