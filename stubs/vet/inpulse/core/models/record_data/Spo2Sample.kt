// Stand-in for the inpulse core models module (vet.inpulse.core.models.record_data): one SpO2 sample.
package vet.inpulse.core.models.record_data

data class Spo2Sample(val timestamp: Long, val value: Float)
