/*
 * Compressed temperature row: timestamp blob plus up to two temperature blobs, all with Storage
 * formats.
 */
package vet.inpulse.signalstore

import app.cash.sqldelight.ColumnAdapter

public data class TempV1(
  public val id: String,
  public val record_id: String,
  public val meta: String?,
  public val timestamp_storage: Storage,
  public val timestamp: ByteArray,
  public val temp_storage: Storage,
  public val temp1: ByteArray?,
  public val temp2: ByteArray?,
) {
  /**
   * Adapters that convert the two Storage columns to and from strings.
   */
  public class Adapter(
    public val timestamp_storageAdapter: ColumnAdapter<Storage, String>,
    public val temp_storageAdapter: ColumnAdapter<Storage, String>,
  )
}
