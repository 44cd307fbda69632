/*
 * Drives the Dataplex connector end to end as the platform does: a test builds options with
 * options(), opens a connection through GoogleDataplexConnector.newConnection and uses it, all
 * against one GoogleCloudStandIn started before the first test and closed after the last.
 * options() reads the proxy port from that server, so it works only once startGoogleCloud has run.
 * Expected values follow the sample catalog the server is given.
 */
package almero.connector.google.cloud.dataplex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.cloud.dataplex.v1.CatalogServiceClient;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import almero.connector.ConnectionConfiguration;
import almero.connector.ConnectorConfigurationException;
import almero.connector.common.DataSourceIdentifier;
import almero.connector.common.IdentificationProperty;
import almero.connector.common.ItemIdentifier;
import almero.connector.common.ItemInventory;
import almero.connector.common.ItemReference;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.db.DbEngine;
import almero.connector.commons.db.DbReferenceFactory;
import almero.connector.commons.db.DbTable;
import almero.connector.dataset.DataType;
import almero.connector.dataset.Dataset;
import almero.connector.exception.InvalidConfigurationException;
import almero.connector.field.Field;
import almero.connector.google.cloud.dataplex.client.DataplexClient;
import almero.connector.google.cloud.dataplex.client.model.ItemRef;
import almero.connector.google.cloud.dataplex.util.GoogleApiQuotaConfig;
import almero.stubs.googlecloud.GoogleCloudStandIn;

/** The connection as the platform opens and uses it, against the Google Cloud stand-in. */
class GoogleDataplexConnectorTest {
  /**
   * A relative path, resolved against the working directory, so the tests expect to run from the
   * module root.
   */
  private static final Path STAND_IN = Path.of("stubs/google-cloud");
  private static final Path KEY = STAND_IN.resolve("service-account.json");
  private static GoogleCloudStandIn googleCloud;

  @BeforeAll
  static void startGoogleCloud() throws Exception {
    // The proxy user and password given here are the ones options() sends, so connections get
    // through the server's proxy.
    googleCloud = new GoogleCloudStandIn(STAND_IN.resolve("sample-catalog.json"),
        STAND_IN.resolve("server.p12"), "changeit", 0, 0, 1, "proxy-user", "proxy-secret");
  }

  @AfterAll
  static void stopGoogleCloud() {
    googleCloud.close();
  }

  /**
   * Copies into a HashMap because Map.of is immutable and the configuration test removes keys from
   * the result. The project list has a space after the comma, which GoogleCloudConfig trims (see
   * UtilTest).
   */
  private static Map<String, String> options(String jsonKey) {
    return new HashMap<>(Map.of(
        "scope.project_id", "sales-prod, analytics-prod",
        "scope.location_id", "europe-west1",
        "connection.json_key", jsonKey,
        "proxy.scheme", "http",
        "proxy.hostname", "localhost",
        "proxy.port", String.valueOf(googleCloud.proxyPort()),
        "proxy.username", "proxy-user",
        "proxy.password", "proxy-secret"));
  }

  /**
   * Opens the connection through the connector, as the platform would, under the connection name
   * test.
   */
  private static GoogleDataplexConnection open(Map<String, String> options) {
    return new GoogleDataplexConnector().newConnection(new ConnectionConfiguration("test", options));
  }

  private static ItemRef table(String project, String dataset, String table) {
    return ItemRef.builder().entryGroup("@bigquery").entryProject(project).entryDataset(dataset)
        .entryTable(table).build();
  }

  /**
   * Uses the same connector id and connection name as the connection, so expected references equal
   * the ones it builds. Null parts, such as a missing port, are left out of the reference.
   */
  private static ItemReference db(DbEngine engine, String host, Integer port, String database,
      String schema, String table) {
    return new DbReferenceFactory("google-dataplex-v2", "test").sourceDatasetReference(
        DbTable.builder(engine, true).host(host).port(port).database(database).schema(schema)
            .table(table).build());
  }

  @ParameterizedTest
  @ValueSource(booleans = {true, false})
  void inventoriesTheBigQueryTablesOfEveryProjectWithTheKeyInlineOrAsFileUrl(boolean inline)
      throws Exception {
    // True passes the key's JSON text, false a file: URI to it, so connection.json_key is checked
    // in both forms.
    final String key = inline ? Files.readString(KEY) : KEY.toUri().toString();
    try (GoogleDataplexConnection connection = open(options(key))) {
      // Both projects in scope.project_id are inventoried: three tables in all, compared as a set
      // so order does not matter.
      assertEquals(
          Set.of(table("sales-prod", "sales", "orders"), table("sales-prod", "sales", "customers"),
              table("analytics-prod", "reports", "daily_sales")),
          connection.inventory().map(item -> ItemRef.of(item.getId())).collect(Collectors.toSet()));
      assertEquals(14, connection.getProperties().size());
    }
  }

  @Test
  void extractsEachTableWithFieldsPropertiesAndUpstreamSources() throws Exception {
    final Map<String, Dataset> datasets;
    try (GoogleDataplexConnection connection = open(options(KEY.toUri().toString()))) {
      // Two more identifiers that must give no dataset: one holding only a table property, which
      // ItemRef.of refuses (see ModelTest), and one naming a table absent from the catalog. The
      // key set checked below shows extraction carries on past them.
      final Stream<ItemIdentifier> identifiers = Stream.concat(
          connection.inventory().map(ItemInventory::getId),
          Stream.of(ItemIdentifier.of(IdentificationProperty.of("table", "orders")),
              table("sales-prod", "sales", "missing").toItemIdentifier()));
      // Collected inside the try because the stream is lazy and the connection is closed right
      // after; toMap also throws on a duplicate name, so each table must come once.
      datasets = connection.extractItems(identifiers).map(Dataset.class::cast)
          .collect(Collectors.toMap(Dataset::getName, Function.identity()));
    }
    assertEquals(Set.of("orders", "customers", "daily_sales"), datasets.keySet());

    final Dataset orders = datasets.get("orders");
    assertEquals(table("sales-prod", "sales", "orders").toItemIdentifier(), orders.getId());
    assertEquals("Orders placed in the web shop", orders.getDescription());
    // Each field reads name:native index:data type:nullable, with the index counting from 1.
    // NUMERIC has no DataType and becomes Unknown, while its native type is kept, as checked next.
    assertEquals(List.of("order_id:1:Long:false", "customer_id:2:String:true",
            "ordered_at:3:Timestamp:true", "items:4:Struct:false", "amount:5:Unknown:true"),
        orders.getFields().stream().map(GoogleDataplexConnectorTest::describe)
            .collect(Collectors.toList()));
    assertEquals("NUMERIC", orders.getFields().get(4).getNativeType());
    // Project and location come from the scope options, the other ids from the entry. In the
    // sources that follow, catalog tables stay plain references while other databases get
    // DbReferenceFactory references with their own data source.
    assertEquals(Map.of(
            GoogleDataplexMetadata.PROJECT_ID, "sales-prod",
            GoogleDataplexMetadata.LOCATION_ID, "europe-west1",
            GoogleDataplexMetadata.ENTRY_GROUP, "@bigquery",
            GoogleDataplexMetadata.ENTRY_PROJECT, "sales-prod",
            GoogleDataplexMetadata.ENTRY_DATASET, "sales",
            GoogleDataplexMetadata.ENTRY_TABLE, "orders",
            GoogleDataplexMetadata.CREATED_AT, Instant.parse("2024-03-01T08:00:00Z"),
            GoogleDataplexMetadata.UPDATED_AT, Instant.parse("2024-06-15T12:30:00Z"),
            GoogleDataplexMetadata.TYPE, "TABLE"),
        orders.getProperties());
    // Only the latest run counts; the kafka source is not supported.
    assertEquals(List.of(
            ItemReference.of(table("sales-prod", "staging", "orders_raw").toItemIdentifier()),
            db(DbEngine.MYSQL, "shop-db.example.com", null, null, "shop", "orders"),
            db(DbEngine.POSTGRESQL, "crm.example.com", null, "crm", "public", "customers"),
            db(DbEngine.REDSHIFT, "dw", 5439, "dw", "public", "payments"),
            ItemReference.of(
                ItemIdentifier.of(List.of(IdentificationProperty.of("path", "landing-bucket"),
                    IdentificationProperty.of("path", "exports"))),
                DataSourceIdentifier.of(IdentificationProperty.of("alias", "gs-landing-bucket")))),
        orders.getSourceDatasets());

    assertEquals(List.of(db(DbEngine.POSTGRESQL, "crm.example.com", null, "crm", "public", "customers")),
        datasets.get("customers").getSourceDatasets());
    // Lineage between two catalog tables, daily_sales built from orders, comes back as a plain
    // reference to the orders table.
    assertEquals(List.of(ItemReference.of(table("sales-prod", "sales", "orders").toItemIdentifier()),
            db(DbEngine.HIVE, "hive.example.com", null, null, "warehouse", "visits")),
        datasets.get("daily_sales").getSourceDatasets());
    assertEquals("VIEW", datasets.get("daily_sales").getProperties().get(GoogleDataplexMetadata.TYPE));
  }

  private static String describe(Field field) {
    return field.getName() + ":" + field.getNativeIndex() + ":" + field.getDataType() + ":"
        + field.isNullable();
  }

  @Test
  void readingAnEntryTakesAReadPermitLikeTheListings() throws Exception {
    // Builds a DataplexClient by hand on the connector's catalog client, with one read per minute
    // and no wait for a permit. The first read spends the only permit; the second gets none and
    // comes back empty, although the inventory test finds customers in the catalog.
    final CatalogServiceClient catalog = GoogleDataplexConnector.openCatalogClient(
        new ConnectionConfiguration("test", options(KEY.toUri().toString())));
    try {
      final DataplexClient client = new DataplexClient(null, catalog, null, null, "europe-west1",
          GoogleApiQuotaConfig.builder().readsPerMinuteQuota(1).quotaTimeoutMinutes(0).build());
      final TracingContext ctx = TracingContext.inventory("test");
      assertTrue(client.getEntry(ctx, table("sales-prod", "sales", "orders")).isPresent());
      assertTrue(client.getEntry(ctx, table("sales-prod", "sales", "customers")).isEmpty());
    } finally {
      // This catalog client belongs to no connection, so the test closes it itself.
      catalog.close();
    }
  }

  @Test
  void refusesAConfigurationWithoutScopeOrWithAKeyThatIsNoServiceAccountKey() {
    // A fresh map each time, since remove mutates it; only the named scope option is missing.
    for (String scope : List.of("scope.project_id", "scope.location_id")) {
      final Map<String, String> options = options("{}");
      options.remove(scope);
      assertThrows(ConnectorConfigurationException.class, () -> open(options));
    }
    // A key whose type is not a service account, and a file: URI to a file that does not exist,
    // are both refused with InvalidConfigurationException.
    assertThrows(InvalidConfigurationException.class,
        () -> open(options("{\"type\": \"authorized_user\"}")));
    assertThrows(InvalidConfigurationException.class,
        () -> open(options(STAND_IN.resolve("missing.json").toUri().toString())));
  }

  @Test
  void closeLeavesTheClientsShutDownWithoutThrowing() {
    // After close, inventory yields no items rather than throwing, and a second close is also
    // accepted.
    final GoogleDataplexConnection connection = open(options(KEY.toUri().toString()));
    connection.close();
    assertEquals(0, connection.inventory().count());
    connection.close();
  }
}
