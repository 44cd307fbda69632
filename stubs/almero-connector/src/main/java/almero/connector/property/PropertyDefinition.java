// Stand-in for the platform's connector SDK: a property that items carry, by its label and type.
package almero.connector.property;

import lombok.Value;
import lombok.experimental.NonFinal;

@Value
@NonFinal
public class PropertyDefinition<T> {
  String label;
  Class<T> type;
}
