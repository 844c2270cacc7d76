/*
 * Header of a PPG waveform; its samples are stored as PpgDataV1 chunks.
 */
package vet.inpulse.signalstore

public data class PpgV1(
  public val id: String,
  public val record_id: String,
  public val meta: String?,
  public val timestamp: Long,
  public val sampling_rate: Double,
)
