/*
 * One chunk of an ECG waveform, selected by ecg_id and sequence. Each lead blob and lead_off may
 * be NULL.
 */
package vet.inpulse.signalstore

import app.cash.sqldelight.ColumnAdapter

public data class EcgDataV1(
  public val ecg_id: String,
  public val sequence: Long,
  public val samples: Long,
  public val storage: Storage,
  public val d1: ByteArray?,
  public val d2: ByteArray?,
  public val v1: ByteArray?,
  public val v2: ByteArray?,
  public val v3: ByteArray?,
  public val v4: ByteArray?,
  public val v5: ByteArray?,
  public val v6: ByteArray?,
  public val lead_off: ByteArray?,
) {
  /**
   * Used by insertEcgWaveformData to encode storage and by getEcgWaveformChunk to decode it.
   */
  public class Adapter(
    public val storageAdapter: ColumnAdapter<Storage, String>,
  )
}
