// Stand-in for the platform's connector SDK: a limit on the calls made to an outside API.
package almero.connector.commons.api.quota;

import java.time.temporal.ChronoUnit;
import java.util.concurrent.TimeUnit;

public interface Quota {

  /** Takes one permit, waiting up to the timeout for one; false when none came in time. */
  boolean consume(long timeout, TimeUnit unit);

  /** Tells the quota that the API itself ran out: no permit is left in the current window. */
  void exhausted();

  /** At most {@code permits} permits in each window of one {@code window}. */
  static Quota fixedWindow(String name, ChronoUnit window, int permits) {
    return new FixedWindow(name, window.getDuration().toNanos(), permits);
  }

  final class FixedWindow implements Quota {
    private final String name;
    private final long windowNanos;
    private final int permits;
    private long windowStart = System.nanoTime();
    private int used;

    private FixedWindow(String name, long windowNanos, int permits) {
      this.name = name;
      this.windowNanos = windowNanos;
      this.permits = permits;
    }

    @Override
    public synchronized boolean consume(long timeout, TimeUnit unit) {
      final long start = System.nanoTime();
      while (true) {
        final long now = System.nanoTime();
        if (now - windowStart >= windowNanos) {
          windowStart = now - (now - windowStart) % windowNanos;
          used = 0;
        }
        if (used < permits) {
          used++;
          return true;
        }
        final long untilNextWindow = windowStart + windowNanos - now;
        if (untilNextWindow > unit.toNanos(timeout) - (now - start)) {
          return false;
        }
        try {
          TimeUnit.NANOSECONDS.timedWait(this, untilNextWindow);
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          return false;
        }
      }
    }

    @Override
    public synchronized void exhausted() {
      used = permits;
    }

    @Override
    public String toString() {
      return name;
    }
  }
}
