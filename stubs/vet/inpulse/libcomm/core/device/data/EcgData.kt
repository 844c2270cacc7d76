// Stand-in for the inpulse device communication module (vet.inpulse.libcomm.core.device.data): one ECG sample across all leads.
package vet.inpulse.libcomm.core.device.data

data class EcgData(val leads: FloatArray, val leadOffs: Int)
