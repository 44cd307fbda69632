// Stand-in for the platform's connector SDK: the identifier of an item.
package almero.connector.common;

import java.util.List;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class ItemIdentifier {
  List<IdentificationProperty> identificationProperties;

  public static ItemIdentifier of(IdentificationProperty... properties) {
    return of(List.of(properties));
  }

  public static ItemIdentifier of(List<IdentificationProperty> properties) {
    return new ItemIdentifier(List.copyOf(properties));
  }
}
