// Stand-in for the platform's connector SDK: two values kept together.
package almero.connector.commons.util;

import lombok.Value;

@Value(staticConstructor = "of")
public class Pair<K, V> {
  K key;
  V value;
}
