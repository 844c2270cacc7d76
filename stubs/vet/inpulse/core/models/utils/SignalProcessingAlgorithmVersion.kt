// Stand-in for the inpulse core models module (vet.inpulse.core.models.utils): version of the signal processing algorithm.
package vet.inpulse.core.models.utils

data class SignalProcessingAlgorithmVersion(val rawVersion: Int)
