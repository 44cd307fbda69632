// Stand-in for the platform's connector SDK: one key and value of an identifier.
package almero.connector.common;

import lombok.Value;

@Value(staticConstructor = "of")
public class IdentificationProperty {
  String key;
  String value;
}
