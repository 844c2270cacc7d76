/*
 * Row of CapnoV1Uncompressed, whose data_ grows through in-place appends.
 */
package vet.inpulse.signalstore

public data class CapnoV1Uncompressed(
  public val id: String,
  public val record_id: String,
  public val meta: String?,
  public val data_: ByteArray,
)
