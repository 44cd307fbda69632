// Stand-in for the platform's connector SDK: one item found by an inventory.
package almero.connector.common;

import lombok.Value;

@Value(staticConstructor = "of")
public class ItemInventory {
  ItemIdentifier id;
  LabelIdentifier label;
}
