package app.api.mapper;

import android.util.Log;

import androidx.lifecycle.p_2;
import androidx.lifecycle.v_2;
import androidx.lifecycle.w_2;

import java.util.concurrent.atomic.AtomicBoolean;

public class SingleLiveEvent extends v_2 {

  private final AtomicBoolean pending = new AtomicBoolean(false);

  // Wraps the observer so that each set value is delivered only once
  @Override
  public void h(p_2 owner, final w_2 observer) {
    // Only a warning; registration still goes ahead.
    if (this.g()) {
      Log.w("SingleLiveEvent", "Multiple observers registered but only one will be notified of changes.");
    }
    super.h(owner, new w_2() {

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
  public void n(Object t) {
    // Set before the value is passed on, so a delivery made during that call finds the flag
    // raised.
    this.pending.set(true);
    super.n(t);
  }
}
