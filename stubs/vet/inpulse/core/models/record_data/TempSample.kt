// Stand-in for the inpulse core models module (vet.inpulse.core.models.record_data): one two-probe temperature sample.
package vet.inpulse.core.models.record_data

data class TempSample(val timestamp: Long, val t1: Float, val t2: Float)
