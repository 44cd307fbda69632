// Stand-in for the platform's connector SDK: the readable label of an item.
package almero.connector.common;

import java.util.List;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class LabelIdentifier {
  List<IdentificationProperty> identificationProperties;
}
