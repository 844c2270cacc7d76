/*
 * Suspend closure that encodes one ECG channel's floats into a byte blob with the captured
 * storage, using only the first numSamples values.
 */
package vet.inpulse.signalstore

import kotlinx.coroutines.CoroutineScope

internal class SignalStoreInsertEcgWaveformDataCompressedDataClosure2x1x1(
    private val storage: Storage,
    private val channelData: FloatArray,
    private val numSamples: Int,
) : suspend (CoroutineScope) -> ByteArray {

    /**
     * The length argument limits encoding to numSamples values, even if channelData is longer.
     */
    override suspend fun invoke(scope: CoroutineScope): ByteArray =
        storage.storeFloatArray(channelData, length = numSamples)
}
