/*
 * Row of NibpV1. Its single data blob is encoded as described by storage.
 */
package vet.inpulse.signalstore

import app.cash.sqldelight.ColumnAdapter

public data class NibpV1(
  public val id: String,
  public val record_id: String,
  public val meta: String?,
  public val timestamp: Long,
  public val start_deflation_index: Long,
  public val storage: Storage,
  public val data_: ByteArray,
  public val sampling_rate: Double,
) {
  /**
   * QueryQueries encodes storage on insert and decodes it in the nibp mapper.
   */
  public class Adapter(
    public val storageAdapter: ColumnAdapter<Storage, String>,
  )
}
