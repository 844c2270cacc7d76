// Stand-in for the inpulse device communication module (vet.inpulse.libcomm.core.device.data): one PPG sample (red and infrared).
package vet.inpulse.libcomm.core.device.data

data class PpgData(val red: Float, val infrared: Float)
