/*
 * Suspend closure that splits raw ECG data into per-lead channels and hands them to the store for
 * insertion into the waveform. The split uses the captured channel count, and the resulting leads
 * and lead-off list pass unchanged to insertEcgWaveformData, together with the sample count and
 * storage format.
 */
package vet.inpulse.signalstore

import kotlinx.coroutines.CoroutineScope
import vet.inpulse.libcomm.core.device.data.EcgData

internal class SignalStoreInsertEcgWaveformDataClosure4(
    private val numChannels: Int,
    private val data: List<EcgData>,
    private val store: SignalStore,
    private val waveformId: String,
    private val numSamples: Int,
    private val storage: Storage,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // The channel count must match the data's layout for the leads to split correctly.
        val channels = separateInEcgChannels(numChannels, data)
        store.insertEcgWaveformData(waveformId, numSamples, channels.leads, channels.leadOffs, storage)
    }
}
