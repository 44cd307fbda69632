// Stand-in for the platform's connector SDK: a dataset, with its fields, properties and sources.
package almero.connector.dataset;

import java.util.List;
import java.util.Map;

import lombok.Builder;
import lombok.Value;

import almero.connector.Item;
import almero.connector.common.ItemIdentifier;
import almero.connector.common.ItemReference;
import almero.connector.field.Field;
import almero.connector.property.PropertyDefinition;

@Value
@Builder
public class Dataset implements Item {
  ItemIdentifier id;
  String name;
  String description;
  List<Field> fields;
  Map<PropertyDefinition<?>, Object> properties;
  /** The upstream datasets this one is made from. */
  List<ItemReference> sourceDatasets;
}
