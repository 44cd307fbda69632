// Stand-in for the platform's connector SDK: reads configuration values.
package almero.connector.util;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public final class Configs {
  private Configs() {}

  /** "a, b,,c" gives [a, b, c]: the comma-separated values, trimmed, the empty ones left out. */
  public static List<String> readList(String value) {
    return Arrays.stream(value.split(","))
        .map(String::trim)
        .filter(item -> !item.isEmpty())
        .collect(Collectors.toList());
  }
}
