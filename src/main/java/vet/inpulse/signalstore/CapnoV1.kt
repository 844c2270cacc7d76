/*
 * Row of the CapnoV1 table. Timestamps and the three value series are blobs, and the two Storage
 * fields hold their encodings.
 */
package vet.inpulse.signalstore

import app.cash.sqldelight.ColumnAdapter

public data class CapnoV1(
  public val id: String,
  public val record_id: String,
  public val meta: String?,
  public val timestamp_storage: Storage,
  public val timestamp: ByteArray,
  public val values_storage: Storage,
  public val etco2: ByteArray,
  public val ico2: ByteArray,
  public val resp_rate: ByteArray,
) {
  /**
   * QueryQueries encodes these on insert and decodes them in its capno mapper.
   */
  public class Adapter(
    public val timestamp_storageAdapter: ColumnAdapter<Storage, String>,
    public val values_storageAdapter: ColumnAdapter<Storage, String>,
  )
}
