/*
 * Delivers each value set on this LiveData to observers at most once. setValue raises a pending
 * flag, and the wrapped observer forwards a value only when it can atomically clear that flag.
 */
package app.chat.contract

import androidx.annotation.MainThread
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import java.util.concurrent.atomic.AtomicBoolean
import timber.log.Timber

class SingleLiveEvent<T> : MutableLiveData<T>() {
  private val pending = AtomicBoolean(false)

  @MainThread
  override fun observe(owner: LifecycleOwner, observer: Observer<in T>) {

    // When several observers are active, only the first one to clear the flag receives a given
    // value, and the others skip it.
    if (hasActiveObservers()) {
      Timber.w("Multiple observers registered but only one will be notified of changes.")
    }

    // Observe the internal MutableLiveData
    super.observe(owner) { t ->
      if (pending.compareAndSet(true, false)) {
        observer.onChanged(t)
      }
    }
  }

  @MainThread
  override fun setValue(value: T?) {
    pending.set(true)
    super.setValue(value)
  }
}
