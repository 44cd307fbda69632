// Stand-in for the platform's connector SDK: references to tables of other databases.
package almero.connector.commons.db;

import java.util.ArrayList;
import java.util.List;

import lombok.RequiredArgsConstructor;

import almero.connector.common.DataSourceIdentifier;
import almero.connector.common.IdentificationProperty;
import almero.connector.common.ItemIdentifier;
import almero.connector.common.ItemReference;
import almero.connector.commons.log.SimpleLogger;

@RequiredArgsConstructor
public class DbReferenceFactory {
  private static final SimpleLogger log = SimpleLogger.of(DbReferenceFactory.class);
  private final String connectorId;
  private final String connectionName;

  /**
   * The engine, host and port name the data source; the database, schema and table name the item
   * in it. Parts that are not set are left out.
   */
  public ItemReference sourceDatasetReference(DbTable table) {
    final List<IdentificationProperty> source = new ArrayList<>();
    add(source, "engine", table.engine());
    add(source, "host", table.host());
    add(source, "port", table.port());
    final List<IdentificationProperty> item = new ArrayList<>();
    add(item, "database", table.database());
    add(item, "schema", table.schema());
    add(item, "table", table.table());
    log.entry("db_source_dataset_reference")
        .with("connector_id", connectorId)
        .with("connection", connectionName)
        .with("source", source)
        .with("item", item)
        .debug();
    return ItemReference.of(
        ItemIdentifier.of(item),
        DataSourceIdentifier.of(source.toArray(new IdentificationProperty[0])));
  }

  private static void add(List<IdentificationProperty> to, String key, Object value) {
    if (value != null) {
      to.add(IdentificationProperty.of(key, value.toString()));
    }
  }
}
