/*
 * Abstracts two clocks in microseconds: elapsed time and wall-clock time.
 */
package time;

public interface TimeSource {
  long elapsedMicros();

  long wallClockMicros();
}
