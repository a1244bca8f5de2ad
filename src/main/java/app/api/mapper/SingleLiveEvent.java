package app.api.mapper;

import android.util.Log;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import java.util.concurrent.atomic.AtomicBoolean;

public class SingleLiveEvent extends MutableLiveData {

  private final AtomicBoolean pending = new AtomicBoolean(false);

  // Wraps the observer so that each set value is delivered only once
  @Override
  public void observe(LifecycleOwner owner, final Observer observer) {
    // Only a warning; registration still goes ahead.
    if (this.hasObservers()) {
      Log.w("SingleLiveEvent", "Multiple observers registered but only one will be notified of changes.");
    }
    super.observe(owner, new Observer() {

      @Override
      public void onChanged(Object t) {
        // The atomic swap clears the flag, so each set value reaches only one wrapped observer,
        // and only once.
        if (pending.compareAndSet(true, false)) {
          observer.onChanged(t);
        }
      }
    });
  }

  // Marks the value as pending before passing it on
  @Override
  public void setValue(Object t) {
    // Set before the value is passed on, so a delivery made during that call finds the flag
    // raised.
    this.pending.set(true);
    super.setValue(t);
  }
}
