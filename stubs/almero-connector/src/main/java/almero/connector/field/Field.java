// Stand-in for the platform's connector SDK: a field of a dataset.
package almero.connector.field;

import lombok.Builder;
import lombok.Value;

import almero.connector.common.ItemIdentifier;
import almero.connector.dataset.DataType;

@Value
@Builder
public class Field {
  String name;
  ItemIdentifier id;
  int nativeIndex;
  String nativeType;
  DataType dataType;
  boolean nullable;
}
