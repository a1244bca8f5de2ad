/*
 * Supplies TimeSource readings in microseconds, derived from Android's millisecond clocks.
 */
package time;

import android.os.SystemClock;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.time.Duration;
import kotlin.time.DurationKt;
import kotlin.time.DurationUnit;

public final class SystemTimeSource implements TimeSource {
  public static final Companion Companion = new Companion(null);

  @Override
  public long elapsedMicros() {
    Duration.Companion clocks = Duration.Companion;
    // Milliseconds since boot, counting deep sleep, times 1000, so the resolution stays one
    // millisecond.
    return SystemClock.elapsedRealtime() * 1000;
  }

  @Override
  public long wallClockMicros() {
    // Wall-clock time, which can jump when the system clock is changed.
    return System.currentTimeMillis() * 1000;
  }

  public static final class Companion {
    private Companion() {
    }

    public Companion(DefaultConstructorMarker defaultConstructorMarker) {
      this();
    }
  }
}
