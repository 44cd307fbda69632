// Stand-in for the platform's connector SDK: an open connection that lists and extracts items.
package almero.connector.inventory;

import java.util.Set;
import java.util.stream.Stream;

import almero.connector.Item;
import almero.connector.common.ItemIdentifier;
import almero.connector.common.ItemInventory;
import almero.connector.property.PropertyDefinition;

public interface InventoryConnection extends AutoCloseable {
  Stream<ItemInventory> inventory();

  Stream<Item> extractItems(Stream<ItemIdentifier> identifiers);

  /** The definitions of the properties that the extracted items carry. */
  @SuppressWarnings("rawtypes")
  Set<PropertyDefinition> getProperties();

  @Override
  void close();
}
