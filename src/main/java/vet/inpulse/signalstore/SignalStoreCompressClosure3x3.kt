/*
 * Suspend closure that runs the store's SpO2 compression pass when invoked.
 */
package vet.inpulse.signalstore

import kotlinx.coroutines.CoroutineScope

internal class SignalStoreCompressClosure3x3(
    private val store: SignalStore,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope): Unit =
        store.compressSpo2()
}
