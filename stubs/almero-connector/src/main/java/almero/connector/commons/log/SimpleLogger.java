// Stand-in for the platform's connector SDK: structured logging, one line an entry on stderr.
package almero.connector.commons.log;

import java.time.Duration;
import java.time.Instant;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.function.Function;

import lombok.RequiredArgsConstructor;

/** Entries below the level of the system property almero.log.level (INFO when unset) are dropped. */
@RequiredArgsConstructor
public class SimpleLogger {
  private enum Level { DEBUG, INFO, WARN, ERROR }

  private static final Level THRESHOLD =
      Level.valueOf(System.getProperty("almero.log.level", "INFO").toUpperCase(Locale.ROOT));
  private final String logger;

  public static SimpleLogger of(Class<?> type) {
    return new SimpleLogger(type.getSimpleName());
  }

  public Entry entry(String name) {
    return new Entry(name);
  }

  public class Entry {
    private final StringBuilder text;
    /** How many levels lower than asked the entry is written: 1 when quiet, 2 when very quiet. */
    private int quietness;

    private Entry(String name) {
      text = new StringBuilder(logger).append(' ').append(name);
    }

    public Entry context(TracingContext ctx) {
      return with("ctx", ctx);
    }

    public Entry with(String key, Object value) {
      text.append(' ').append(key).append('=').append(value);
      return this;
    }

    public Entry startTime(Instant start) {
      return with("duration_ms", Duration.between(start, Instant.now()).toMillis());
    }

    public Entry more(Consumer<Entry> fields) {
      fields.accept(this);
      return this;
    }

    public Entry quiet() {
      quietness = 1;
      return this;
    }

    public Entry veryQuiet() {
      quietness = 2;
      return this;
    }

    public void debug() {
      write(Level.DEBUG, null);
    }

    public void info() {
      write(Level.INFO, null);
    }

    public void warn() {
      write(Level.WARN, null);
    }

    public void warn(Throwable cause) {
      write(Level.WARN, cause);
    }

    public void error() {
      write(Level.ERROR, null);
    }

    public void error(Throwable cause) {
      write(Level.ERROR, cause);
    }

    /** Writes the entry as an error and gives the exception made from its text, for the caller to throw. */
    public <E extends RuntimeException> E exception(Function<String, E> factory) {
      write(Level.ERROR, null);
      return factory.apply(text.toString());
    }

    private void write(Level level, Throwable cause) {
      if (level.ordinal() - quietness >= THRESHOLD.ordinal()) {
        System.err.println(
            Instant.now() + " " + level + " " + text + (cause == null ? "" : " error=" + cause));
      }
    }
  }
}
