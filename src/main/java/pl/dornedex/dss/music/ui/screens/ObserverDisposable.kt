/*
 * Wraps a lifecycle observer as a Compose disposable result, so ending the effect detaches the
 * observer.
 */
package pl.dornedex.dss.music.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class ObserverDisposable(private val lifecycleOwner: LifecycleOwner, private val observer: LifecycleEventObserver)
    : DisposableEffectResult {
    override fun dispose() {
        // Removes the observer from the owner given at construction.
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
