/*
 * Plain record row: id plus optional patient, finish time and metadata.
 */
package vet.inpulse.signalstore

public data class Record(
  public val id: String,
  public val patient: String?,
  public val finished: Long?,
  public val metadata: String?,
)
