// Stand-in for the platform's connector SDK: a reference to an item, in this connection's data
// source when no data source is given.
package almero.connector.common;

import lombok.Value;

@Value(staticConstructor = "of")
public class ItemReference {
  ItemIdentifier itemIdentifier;
  DataSourceIdentifier dataSource;

  public static ItemReference of(ItemIdentifier itemIdentifier) {
    return of(itemIdentifier, null);
  }
}
