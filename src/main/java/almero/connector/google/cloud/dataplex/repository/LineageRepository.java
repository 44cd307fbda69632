/*
 * Finds the upstream sources of a BigQuery item from Dataplex data lineage. getUpstreamLineage
 * lists the lineage processes in the item's project and location, takes one run per process and
 * loads that run's lineage events. It keeps the links whose target is the item, then turns each
 * link source name of the form "system:name" into an ItemReference. BigQuery sources, database
 * tables and Google Cloud Storage paths are mapped; other systems are logged and dropped. close()
 * closes the Dataplex client, which every lookup uses.
 */
package almero.connector.google.cloud.dataplex.repository;

import com.google.cloud.datacatalog.lineage.v1.EntityReference;
import com.google.cloud.datacatalog.lineage.v1.EventLink;
import com.google.cloud.datacatalog.lineage.v1.LineageEvent;
import com.google.cloud.datacatalog.lineage.v1.ListRunsResponse;
import com.google.cloud.datacatalog.lineage.v1.Process;
import com.google.cloud.datacatalog.lineage.v1.Run;

import java.io.Closeable;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.jetbrains.annotations.NotNull;

import almero.connector.common.DataSourceIdentifier;
import almero.connector.common.IdentificationProperty;
import almero.connector.common.ItemIdentifier;
import almero.connector.common.ItemReference;
import almero.connector.commons.db.DbEngine;
import almero.connector.commons.db.DbReferenceFactory;
import almero.connector.commons.db.DbTable;
import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.util.Pair;
import almero.connector.google.cloud.dataplex.client.DataplexClient;
import almero.connector.google.cloud.dataplex.client.model.ItemRef;

@AllArgsConstructor
public class LineageRepository implements Closeable {

  private static final SimpleLogger log = SimpleLogger.of(LineageRepository.class);

  /**
   * Supplies processes, runs and lineage events page by page; closed by close().
   */
  private final DataplexClient dataplexClient;

  /**
   * Turns parsed database tables into source dataset references.
   */
  private final DbReferenceFactory dbReferenceFactory;

  public List<ItemReference> getUpstreamLineage(
      @NotNull final TracingContext ctx, final ItemRef itemRef, final String location) {

    // The client returns pages, each holding a list of processes; they are flattened into one
    // list. Processes are looked up in the item's entry project only.
    final List<Process> processes =
        dataplexClient.getProcesses(ctx, itemRef.getEntryProject(), location).stream()
            .flatMap(p -> p.getProcessesList().stream())
            .collect(Collectors.toList());

    // Makes one run lookup per process; processes with no run are dropped.
    final List<Pair<Process, Run>> lastRuns =
        processes.stream()
            .map(process -> getLastRunFromProcess(ctx, process))
            .filter(Optional::isPresent)
            .map(Optional::get)
            .collect(Collectors.toList());

    // Two filters apply. First a run's whole event list is kept only if some link targets the
    // item's full name with entry group, such as "bigquery:p.d.t". Then each link is kept only if
    // the second colon-separated segment of its target equals "p.d.t", which drops links in those
    // events that point at other tables.
    final List<EventLink> eventLinks =
        lastRuns.stream()
            .map(pair -> Pair.of(pair.getKey(), getLineageFromRun(ctx, pair.getValue())))
            .filter(pair -> filterTargetLineageEvents(pair.getValue(), itemRef))
            .map(Pair::getValue)
            .flatMap(Collection::stream)
            .map(LineageEvent::getLinksList)
            .flatMap(Collection::stream)
            .filter(
                link ->
                    link.getTarget()
                        .getFullyQualifiedName()
                        .split(":")[1]
                        .equals(itemRef.getBigQueryDataplexQualifiedName()))
            .collect(Collectors.toList());

    log.entry("google_dataplex_upstream_lineage_events")
        .context(ctx)
        .with("item_ref", itemRef)
        .with("lineage_events_count", eventLinks.size())
        .debug();

    return getSourceLineage(ctx, itemRef, eventLinks);
  }

  /**
   * True when any link in any of the events targets the item's full name; an empty event list
   * gives false.
   */
  private boolean filterTargetLineageEvents(List<LineageEvent> lineageEvents, ItemRef item) {
    return lineageEvents.stream()
        .flatMap(lineageEvent -> lineageEvent.getLinksList().stream())
        .anyMatch(
            eventLink ->
                eventLink.getTarget().getFullyQualifiedName().equals(item.getBigQueryFullyQualifiedName()));
  }

  /**
   * Takes the first run in the order the client returns them, across pages; empty when the process
   * has no runs.
   */
  private Optional<Pair<Process, Run>> getLastRunFromProcess(
      final TracingContext ctx, final Process process) {
    return dataplexClient.getProcessRuns(ctx, process.getName()).stream()
        .map(ListRunsResponse::getRunsList)
        .flatMap(Collection::stream)
        .findFirst()
        .map(run -> Pair.of(process, run));
  }

  /**
   * Gathers all lineage events of one run across every returned page.
   */
  public List<LineageEvent> getLineageFromRun(final TracingContext ctx, final Run run) {
    return dataplexClient.getProcessRunLineageEvent(ctx, run.getName()).stream()
        .flatMap(r -> r.getLineageEventsList().stream())
        .collect(Collectors.toList());
  }

  /**
   * distinct runs on the Optionals before they are unwrapped; Optional equality defers to
   * ItemReference equality, so two links from the same source give one reference.
   */
  private List<ItemReference> getSourceLineage(
      final TracingContext ctx, final ItemRef itemRef, final List<EventLink> eventLinks) {

    log.entry("google_dataplex_generating_data_process")
        .context(ctx)
        .with("item_ref", itemRef)
        .with("lineage_events", eventLinks)
        .debug();

    return eventLinks.stream()
        .map(EventLink::getSource)
        .map(EntityReference::getFullyQualifiedName)
        .map(fullyQualifiedName -> toItemReference(ctx, fullyQualifiedName, itemRef))
        .distinct()
        .filter(Optional::isPresent)
        .map(Optional::get)
        .collect(Collectors.toList());
  }

  private Optional<ItemReference> toItemReference(
      final TracingContext ctx, final String fullyQualifiedName, final ItemRef itemRef) {

    // A source name without a colon carries no system type and is skipped.
    final int indexOfColon = fullyQualifiedName.indexOf(":");
    if (indexOfColon != -1) {
      // Only the first two segments are used, so "bigquery:p.d.t" becomes type "bigquery" and
      // table "p.d.t", and anything after a second colon is ignored.
      final String[] parts = fullyQualifiedName.split(":");
      return toItemReference(ctx, parts[0], parts[1], itemRef);
    } else {
      return Optional.empty();
    }
  }

  /**
   * Checks BigQuery first, then the other known database engines, then "gs". "gs" maps to UNKNOWN
   * in extractDbEngineFromType, so it reaches its own branch only here.
   */
  private Optional<ItemReference> toItemReference(
      final TracingContext ctx, final String type, final String table, final ItemRef itemRef) {
    final DbEngine engine = extractDbEngineFromType(type);

    if (engine == DbEngine.BIGQUERY) {
      return getBigQueryItemReference(ctx, table, itemRef);
    } else if (engine != DbEngine.UNKNOWN) {
      // getDbTable returns null for a malformed name, which ofNullable turns into an empty result.
      return Optional.ofNullable(getDbTable(ctx, engine, table))
          .map(dbReferenceFactory::sourceDatasetReference);
    } else if (type.equals("gs")) {
      return getGoogleStorageItemReference(ctx, table);
    } else {
      log.entry("google_dataplex_unsupported_source_system")
          .context(ctx)
          .with("source_system_type", type)
          .with("fully_qualified_name", table)
          .warn();
      return Optional.empty();
    }
  }

  private Optional<ItemReference> getBigQueryItemReference(
      final TracingContext ctx, final String table, final ItemRef itemRef) {
    // The name must be exactly project.dataset.table: "p.d.t" is accepted, while "p.d" or
    // "a.p.d.t" is rejected.
    final String[] splitTable = table.split("\\.");

    if (splitTable.length != 3) {
      log.entry("google_dataplex_reference_to_bigquery_incorrect")
          .with("table", table)
          .context(ctx)
          .warn();
      return Optional.empty();
    }

    // The source name carries no entry group, so the imported item's group is reused for the
    // referenced table.
    final ItemRef referencedItemRef =
        ItemRef.builder()
            .entryGroup(itemRef.getEntryGroup())
            .entryProject(splitTable[0])
            .entryDataset(splitTable[1])
            .entryTable(splitTable[2])
            .build();

    log.entry("google_dataplex_generating_bigquery_item_reference")
        .with("table", table)
        .with("imported_item", itemRef)
        .with("referenced_item", referencedItemRef)
        .context(ctx)
        .warn();

    return Optional.ofNullable(ItemReference.of(referencedItemRef.toItemIdentifier()));
  }

  @SuppressWarnings("java:S1479")
  private DbEngine extractDbEngineFromType(final String type) {
    switch (type) {
      case "bigquery":
        return DbEngine.BIGQUERY;
      case "redshift":
        return DbEngine.REDSHIFT;
      case "mysql":
        return DbEngine.MYSQL;
      case "oracle":
        return DbEngine.ORACLE;
      case "postgresql":
        return DbEngine.POSTGRESQL;
      case "sqlserver":
        return DbEngine.SQLSERVER;
      case "snowflake":
        return DbEngine.SNOWFLAKE;
      case "db2":
        return DbEngine.DB2;
      case "hive_metastore":
        return DbEngine.HIVE;
      default:
        return DbEngine.UNKNOWN;
    }
  }

  /**
   * Splits the name on dots and assigns the segments by engine; returns null when an engine needs
   * more segments than the name has.
   */
  private DbTable getDbTable(final TracingContext ctx, final DbEngine engine, final String table) {
    final String[] splitTable = table.split("\\.");
    final int splitLength = splitTable.length;
    final DbTable.Builder tableBuilder = DbTable.builder(engine, true);

    log.entry("google_datalineage_reference_to_db_table")
        .with("engine", engine)
        .with("table", table)
        .context(ctx)
        .debug();

    switch (engine) {
      case REDSHIFT:
        // Needs exactly six segments: host, an unused second segment, port, database, schema and
        // table, as in "h.x.5439.db.s.t". A non-numeric port makes Integer.valueOf throw
        // NumberFormatException.
        if (splitLength != 6) {
          log.entry("google_datalineage_reference_to_redshift_incorrect")
              .with("table", table)
              .context(ctx)
              .warn();
          return null;
        }
        tableBuilder
            .host(splitTable[0])
            .port(Integer.valueOf(splitTable[2]))
            .database(splitTable[3])
            .schema(splitTable[4])
            .table(splitTable[5]);
        break;

      case MYSQL:
      case HIVE:
        if (splitLength < 3) {
          log.entry(String.format("google_datalineage_reference_to_%s_incorrect", engine.name()))
              .with("table", table)
              .context(ctx)
              .warn();
          return null;
        }

        // Three segments are host.schema.table. With more, all but the last two are joined back
        // into the host, so "a.b.c.s.t" gives host "a.b.c", schema "s" and table "t".
        if (splitLength == 3) {
          tableBuilder.host(splitTable[0]).schema(splitTable[1]).table(splitTable[2]);
        } else {
          tableBuilder
              .host(
                  Arrays.stream(splitTable).limit(splitLength - 2).collect(Collectors.joining(".")))
              .schema(splitTable[splitLength - 2])
              .table(splitTable[splitLength - 1]);
        }
        break;

      case POSTGRESQL:
      case SQLSERVER:
      case ORACLE:
      case DB2:
      case SNOWFLAKE:
        if (splitLength < 4) {
          log.entry(String.format("google_datalineage_reference_to_%s_incorrect", engine.name()))
              .with("table", table)
              .context(ctx)
              .warn();
          return null;
        }

        // Four segments are host.database.schema.table. With more, all but the last three form the
        // host, so "h1.h2.d.s.t" gives host "h1.h2", database "d", schema "s" and table "t".
        if (splitLength == 4) {
          tableBuilder
              .host(splitTable[0])
              .database(splitTable[1])
              .schema(splitTable[2])
              .table(splitTable[3]);
        } else {
          tableBuilder
              .host(
                  Arrays.stream(splitTable).limit(splitLength - 3).collect(Collectors.joining(".")))
              .database(splitTable[splitLength - 3])
              .schema(splitTable[splitLength - 2])
              .table(splitTable[splitLength - 1]);
        }
        break;
      // BIGQUERY and UNKNOWN are filtered out before this method is called, so a table built here
      // carries only its engine.
      default:
    }
    final DbTable dbTable = tableBuilder.build();

    log.entry("google_datalineage_reference_to_db_table_success")
        .with("table_engine", dbTable.engine())
        .with("table_host", dbTable.host())
        .with("table_port", dbTable.port())
        .with("table_database", dbTable.database())
        .with("table_schema", dbTable.schema())
        .with("table_table", dbTable.table())
        .context(ctx)
        .debug();

    return dbTable;
  }

  private Optional<ItemReference> getGoogleStorageItemReference(
      final TracingContext ctx, final String table) {
    // Splits the path on "/" and drops empty segments, so "//bucket/dir/file.csv" gives bucket,
    // dir, file.csv.
    final List<String> parts =
        Arrays.stream(table.split("/")).filter(part -> !part.isEmpty()).collect(Collectors.toList());
    if (parts.isEmpty()) {
      log.entry("google_datalineage_reference_to_google_storage_empty")
          .with("table", table)
          .context(ctx)
          .warn();
      return Optional.empty();
    }

    final LinkedList<String> path = new LinkedList<>(parts);
    // The last segment, the object name, is dropped, so the item is identified by bucket and
    // folder: the example gives path properties "bucket" and "dir". A bucket with no further
    // segments leaves an identifier with no properties.
    path.removeLast();

    final String bucket = parts.get(0);
    // The data source is identified by the bucket name with a "gs-" prefix, such as "gs-bucket".
    final String alias = "gs-" + bucket;

    final List<IdentificationProperty> pathProperties =
        path.stream()
            .map(part -> IdentificationProperty.of("path", part))
            .collect(Collectors.toList());

    return Optional.of(
        ItemReference.of(
            ItemIdentifier.of(pathProperties),
            DataSourceIdentifier.of(IdentificationProperty.of("alias", alias))));
  }

  @Override
  public void close() {
    // A failure while closing the client is logged and not rethrown.
    try {
      dataplexClient.close();
    } catch (Exception e) {
      log.entry("google_dataplex_repository_client_close_failed").error(e);
    }
  }
}
