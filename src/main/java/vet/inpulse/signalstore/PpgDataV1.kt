/*
 * One chunk of a PPG waveform, whose red and ir blobs are never null.
 */
package vet.inpulse.signalstore

import app.cash.sqldelight.ColumnAdapter

public data class PpgDataV1(
  public val ppg_id: String,
  public val sequence: Long,
  public val samples: Long,
  public val storage: Storage,
  public val red: ByteArray,
  public val ir: ByteArray,
) {
  /**
   * Encodes and decodes storage for insertPpgWaveformData and listPpgWaveformData.
   */
  public class Adapter(
    public val storageAdapter: ColumnAdapter<Storage, String>,
  )
}
