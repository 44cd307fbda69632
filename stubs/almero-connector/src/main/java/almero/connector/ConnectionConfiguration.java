// Stand-in for the platform's connector SDK: a connection's name and its string options.
package almero.connector;

import java.util.Map;
import java.util.Optional;

import lombok.Value;

@Value
public class ConnectionConfiguration {
  String connectionName;
  Map<String, String> options;

  /** The option's value, or null when it is absent. */
  public String getString(String key) {
    return options.get(key);
  }

  public Optional<String> getStringOptional(String key) {
    return Optional.ofNullable(getString(key));
  }

  public Optional<Long> getLongOptional(String key) {
    return getStringOptional(key).map(String::trim).map(Long::valueOf);
  }
}
