/*
 * Uncompressed SpO2 waveform row holding its samples in one raw blob.
 */
package vet.inpulse.signalstore

public data class Spo2V1Uncompressed(
  public val id: String,
  public val record_id: String,
  public val meta: String?,
  public val data_: ByteArray,
)
