// Stand-in for the inpulse core models module (vet.inpulse.core.models.record_data): one capnography sample.
package vet.inpulse.core.models.record_data

data class CapnoSample(val timestamp: Long, val inspiredCO2: Int, val etCO2: Int, val respRate: Int)
