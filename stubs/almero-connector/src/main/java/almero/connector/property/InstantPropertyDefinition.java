// Stand-in for the platform's connector SDK: a property holding a point in time.
package almero.connector.property;

import java.time.Instant;

public class InstantPropertyDefinition extends PropertyDefinition<Instant> {
  public InstantPropertyDefinition(String label) {
    super(label, Instant.class);
  }
}
