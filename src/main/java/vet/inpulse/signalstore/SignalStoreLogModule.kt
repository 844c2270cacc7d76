/*
 * Log module tag that signal store code logs under.
 */
package vet.inpulse.signalstore

import vet.inpulse.shared.log.LogModule

val signalStoreLogModule = LogModule("SignalStore")
