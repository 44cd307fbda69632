/*
 * Turns BigQuery table entries in the Dataplex catalog into inventory references and extracted
 * datasets. inventory() walks each configured project, lists its entry groups in the configured
 * location, lists each group's entries, drops every group's own default entry and keeps names that
 * parse as BigQuery references. extractItems() maps identifiers back to ItemRef, fetches each
 * entry, and builds a Dataset whose fields come from the schema aspect, whose properties carry
 * scope, timestamps and table type, and whose source datasets come from the lineage repository.
 * Listing failures are logged per project or group and skipped, so the inventory can be partial
 * rather than failing.
 */
package almero.connector.google.cloud.dataplex;

import com.google.cloud.dataplex.v1.Aspect;
import com.google.cloud.dataplex.v1.Entry;
import com.google.cloud.dataplex.v1.EntryGroup;
import com.google.protobuf.ListValue;
import com.google.protobuf.Value;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import almero.connector.Item;
import almero.connector.common.IdentificationProperty;
import almero.connector.common.ItemIdentifier;
import almero.connector.common.ItemInventory;
import almero.connector.commons.itemidentifier.ItemIdentifierProcessor;
import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;
import almero.connector.dataset.Dataset;
import almero.connector.field.Field;
import almero.connector.google.cloud.dataplex.client.DataplexClient;
import almero.connector.google.cloud.dataplex.client.model.EntryCtx;
import almero.connector.google.cloud.dataplex.client.model.EntryGroupCtx;
import almero.connector.google.cloud.dataplex.client.model.FieldType;
import almero.connector.google.cloud.dataplex.client.model.ItemRef;
import almero.connector.google.cloud.dataplex.repository.LineageRepository;
import almero.connector.google.cloud.dataplex.util.GoogleCloudConfig;
import almero.connector.google.cloud.dataplex.util.GoogleDataplexLog;
import almero.connector.inventory.InventoryConnection;
import almero.connector.property.PropertiesBuilder;
import almero.connector.property.PropertyDefinition;

public class GoogleDataplexConnection implements InventoryConnection {

  private static final SimpleLogger log = SimpleLogger.of(GoogleDataplexConnection.class);
  /**
   * Key, inside the data of the aspect whose key contains "bigquery-table", holding the table type
   * string.
   */
  private static final String TABLE_TYPE_ASPECT_KEY = "type";
  /**
   * Key, inside the data of the aspect whose key contains "schema", holding the list of column
   * structs.
   */
  private static final String FIELDS_ASPECT_KEY = "fields";
  private final String connectionCode;
  private final GoogleCloudConfig config;
  private final DataplexClient client;
  private final LineageRepository lineageRepository;

  public GoogleDataplexConnection(
      String connectionCode,
      GoogleCloudConfig config,
      DataplexClient client,
      LineageRepository lineageRepository) {
    this.connectionCode = connectionCode;
    this.config = config;
    this.client = client;
    this.lineageRepository = lineageRepository;
  }

  @Override
  public Stream<ItemInventory> inventory() {
    TracingContext ctx = TracingContext.inventory(connectionCode);
    final Instant startTime = Instant.now();

    log.entry("google_dataplex_inventory_start").context(ctx).info();

    // Collected eagerly so all remote listing finishes before the end log, which reports count and
    // duration; entries whose names ItemRef can't read as BigQuery references become empty
    // Optionals and are dropped without a log.
    final List<ItemInventory> items =
        getEntryGroups(ctx)
            .flatMap(entryGroup -> getEntries(ctx, entryGroup))
            .filter(GoogleDataplexConnection::filterDefaultEntries)
            .map(entry -> ItemRef.fromBigQueryParentName(entry.getName()))
            .filter(Optional::isPresent)
            .map(Optional::get)
            .map(ItemRef::toItemInventory)
            .collect(Collectors.toList());

    log.entry("google_dataplex_inventory_end")
        .context(ctx)
        .startTime(startTime)
        .with("item_count", items.size())
        .info();

    return items.stream();
  }

  /**
   * Keeps an entry unless its id equals its group id plus "_entry": in group "sales", entry
   * "sales_entry" is dropped while "orders" is kept.
   */
  private static boolean filterDefaultEntries(Entry entry) {
    final EntryCtx entryCtx = EntryCtx.fromParentName(entry.getName());
    return !entryCtx.getEntryNameId().equals(entryCtx.getEntryGroupId() + "_entry");
  }

  /**
   * Queries projects one by one; an exception for one project is logged and the loop moves on, so
   * other projects still contribute groups. Each group is wrapped with its project, the shared
   * location, the last segment of its resource name as id, and the full name that getEntries later
   * lists under.
   */
  private Stream<EntryGroupCtx> getEntryGroups(TracingContext ctx) {
    final List<EntryGroupCtx> entryGroups = new ArrayList<>();

    for (String projectId : config.projectIdList()) {
      try {
        final List<EntryGroup> entryGroupList =
            client.listEntryGroups(ctx, projectId, config.locationId()).stream()
                .collect(Collectors.toList());

        entryGroupList.forEach(
            entryGroup ->
                entryGroups.add(
                    EntryGroupCtx.builder()
                        .projectId(projectId)
                        .locationId(config.locationId())
                        .entryGroupId(getLastPartFromId(entryGroup.getName()))
                        .parentName(entryGroup.getName())
                        .build()));

        // An empty result is only a warning; the project contributes no groups.
        if (entryGroupList.isEmpty()) {
          log.entry("google_dataplex_no_entry_groups_found")
              .context(ctx)
              .with("project_id", projectId)
              .with("location_id", config.locationId())
              .warn();
        } else {
          log.entry("google_dataplex_retrieve_entry_groups_success")
              .context(ctx)
              .with("project_id", projectId)
              .with("location_id", config.locationId())
              .with(
                  "entry_groups",
                  entryGroupList.stream()
                      .map(entryGroup -> getLastPartFromId(entryGroup.getName()))
                      .collect(Collectors.joining(",")))
              .debug();
        }

      } catch (Exception e) {
        log.entry("google_dataplex_retrieve_entry_groups_failed")
            .context(ctx)
            .with("project_id", projectId)
            .with("location_id", config.locationId())
            .error(e);
      }
    }

    return entryGroups.stream();
  }

  /**
   * addAll runs only after the whole listing is collected, so if listEntries or its iteration
   * throws, nothing from this group is kept and an empty stream follows the error log.
   */
  private Stream<Entry> getEntries(TracingContext ctx, EntryGroupCtx entryGroup) {
    final List<Entry> entries = new ArrayList<>();

    try {
      final List<Entry> entryList =
          client.listEntries(ctx, entryGroup.getParentName()).stream()
              .collect(Collectors.toList());

      entries.addAll(entryList);

      if (entries.isEmpty()) {
        log.entry("google_dataplex_no_entries_found")
            .context(ctx)
            .with("entry_group_id", entryGroup)
            .warn();
      } else {
        log.entry("google_dataplex_retrieve_entries_success")
            .context(ctx)
            .with("entry_group_id", entryGroup)
            .with("entries", entries.stream().map(Entry::getName).collect(Collectors.joining(",")))
            .debug();
      }
    } catch (Exception e) {
      log.entry("google_dataplex_retrieve_entries_failed").context(ctx).error(e);
    }

    return entries.stream();
  }

  @Override
  public Stream<Item> extractItems(Stream<ItemIdentifier> stream) {
    // ItemIdentifierProcessor parses each identifier with ItemRef::of and hands the ref to
    // extractItem, with an empty stream configured as the default result; each item's zero-or-one
    // stream is then flattened into one.
    return ItemIdentifierProcessor.builder("google_dataplex_extract_item")
        .parser(ItemRef::of)
        .processor(this::extractItem)
        .defaultResult(Stream::empty)
        .build()
        .process(this.connectionCode, stream)
        .flatMap(Function.identity());
  }

  /**
   * Returns at most one item: a missing entry gives a warning and an empty stream, a failed
   * conversion gives an error log carrying the entry and an empty stream.
   */
  private Stream<Item> extractItem(TracingContext ctx, ItemRef ref) {
    log.entry("google_dataplex_extract_item_start")
        .context(ctx)
        .with("item_ref_qualified_name", ref.getBigQueryFullyQualifiedName())
        .info();
    Optional<Entry> entry = client.getEntry(ctx, ref);

    if (entry.isEmpty()) {
      log.entry("google_dataplex_extract_item_failed")
          .context(ctx)
          .with("item_ref_qualified_name", ref.getBigQueryFullyQualifiedName())
          .warn();
      return Stream.empty();
    }

    Item sourceItem = toItem(ctx, ref, entry.get());

    if (sourceItem == null) {
      log.entry("google_dataplex_convert_to_source_item_failed")
          .context(ctx)
          .with("item_ref_qualified_name", ref.getBigQueryFullyQualifiedName())
          .more(GoogleDataplexLog.logEntry(entry.get()))
          .error();
      return Stream.empty();
    }

    log.entry("google_dataplex_extract_item_success")
        .context(ctx)
        .with("item_ref_qualified_name", ref.getBigQueryFullyQualifiedName())
        .info();
    return Stream.of(sourceItem);
  }

  /**
   * Builds a Dataset from the ref and the fetched entry: id, name and scope properties come from
   * the ref, location and description from the entry's source, fields from the schema aspect, and
   * source datasets from the lineage repository queried with that location. Both the project and
   * entry project properties are set from the ref's entry project.
   */
  private Item toItem(TracingContext ctx, ItemRef ref, Entry entry) {
    if (entry != null) {
      log.entry("google_dataplex_to_source_item").context(ctx).more(GoogleDataplexLog.logEntry(entry)).debug();

      final PropertiesBuilder technicalMetaData =
          PropertiesBuilder.create()
              .put(GoogleDataplexMetadata.PROJECT_ID, ref.getEntryProject())
              .put(GoogleDataplexMetadata.LOCATION_ID, entry.getEntrySource().getLocation())
              .put(GoogleDataplexMetadata.ENTRY_GROUP, ref.getEntryGroup())
              .put(GoogleDataplexMetadata.ENTRY_PROJECT, ref.getEntryProject())
              .put(GoogleDataplexMetadata.ENTRY_DATASET, ref.getEntryDataset())
              .put(GoogleDataplexMetadata.ENTRY_TABLE, ref.getEntryTable());

      // Only whole seconds are kept, so sub-second precision is dropped; an unset protobuf
      // timestamp reads as zero seconds and becomes Instant.EPOCH rather than an absent value.
      formatDate(ctx, entry.getCreateTime().getSeconds())
          .ifPresent(
              createdAt -> technicalMetaData.put(GoogleDataplexMetadata.CREATED_AT, createdAt));

      formatDate(ctx, entry.getUpdateTime().getSeconds())
          .ifPresent(
              updatedAt -> technicalMetaData.put(GoogleDataplexMetadata.UPDATED_AT, updatedAt));

      // The type property is added only when a table aspect and its type value could be read.
      getTableType(ctx, entry.getAspectsMap())
          .ifPresent(type -> technicalMetaData.put(GoogleDataplexMetadata.TYPE, type));

      return Dataset.builder()
          .id(ref.toItemIdentifier())
          .name(ref.getEntryTable())
          .fields(getSourceFields(ctx, entry.getAspectsMap()))
          .description(entry.getEntrySource().getDescription())
          .properties(technicalMetaData.build())
          .sourceDatasets(
              lineageRepository.getUpstreamLineage(
                  ctx, ref, entry.getEntrySource().getLocation()))
          .build();
    }
    log.entry("google_dataplex_entity_doesnt_exist").context(ctx).with("item_ref", ref).error();
    return null;
  }

  /**
   * Picks the first aspect key containing "schema", follows data, "fields" and the list value, and
   * maps each struct that has name, dataType and mode to a Field, skipping the rest. A null or
   * empty aspect map returns an empty list with a warning; an exception on the path, such as a
   * missing "fields" entry leaving a null to dereference, is caught and also yields an empty list.
   */
  private List<Field> getSourceFields(TracingContext ctx, Map<String, Aspect> aspectMap) {
    if (aspectMap == null || aspectMap.isEmpty()) {
      log.entry("google_dataplex_no_schema_found").context(ctx).warn();
      return Collections.emptyList();
    }

    // Incremented only for kept fields, so native indexes are 1-based and gap-free: if the second
    // of three structs lacks mode, the first and third get 1 and 2.
    final AtomicInteger index = new AtomicInteger();
    Optional<String> associatedKey = findAssociatedKey(aspectMap, "schema");

    try {
      final ListValue fields =
          aspectMap
              .get(associatedKey.orElse(""))
              .getData()
              .getFieldsMap()
              .get(FIELDS_ASPECT_KEY)
              .getListValue();

      return fields.getValuesList().stream()
          .map(
              field -> {
                final Map<String, Value> fieldMetadata = field.getStructValue().getFieldsMap();
                log.entry("google_dataplex_field_metadata")
                    .context(ctx)
                    .with("field_metadata", fieldMetadata)
                    .debug();

                if (fieldMetadata.containsKey("name")
                    && fieldMetadata.containsKey("dataType")
                    && fieldMetadata.containsKey("mode")) {

                  final String name = fieldMetadata.get("name").getStringValue();
                  final String dataType = fieldMetadata.get("dataType").getStringValue();
                  final String mode = fieldMetadata.get("mode").getStringValue();

                  return Field.builder()
                      .name(name)
                      .id(ItemIdentifier.of(IdentificationProperty.of("field_key", name)))
                      .nativeIndex(index.incrementAndGet())
                      .nativeType(dataType)
                      .dataType(FieldType.of(dataType))
                      .nullable(mode.equals("NULLABLE"))
                      .build();
                }
                return null;
              })
          .filter(Objects::nonNull)
          .collect(Collectors.toList());
    } catch (Exception e) {
      log.entry("google_dataplex_field_metadata_parsing_failed")
          .context(ctx)
          .with("associated_key", associatedKey)
          .warn(e);
      return Collections.emptyList();
    }
  }

  /**
   * Reads the "type" string from the first aspect whose key contains "bigquery-table"; if the path
   * can't be followed, the exception is logged quietly and an empty Optional is returned.
   */
  private Optional<String> getTableType(TracingContext ctx, Map<String, Aspect> aspectMap) {
    Optional<String> associatedKey = findAssociatedKey(aspectMap, "bigquery-table");

    try {
      return Optional.of(
          aspectMap
              .get(associatedKey.orElse(""))
              .getData()
              .getFieldsMap()
              .get(TABLE_TYPE_ASPECT_KEY)
              .getStringValue());
    } catch (Exception e) {
      log.entry("google_dataplex_table_type_parsing_failed")
          .context(ctx)
          .with("associated_key", associatedKey)
          .quiet()
          .warn(e);
      return Optional.empty();
    }
  }

  /**
   * Matches by substring, not equality, and returns the first hit in the map's iteration order, so
   * with several matching keys the choice depends on that order.
   */
  private Optional<String> findAssociatedKey(Map<String, Aspect> aspectMap, String key) {
    return aspectMap.keySet().stream().filter(aspectKey -> aspectKey.contains(key)).findFirst();
  }

  /**
   * Splits on "/" and keeps the last segment: "projects/p/locations/l/entryGroups/g" gives "g"; a
   * name without a slash is returned whole.
   */
  private String getLastPartFromId(String id) {
    final String[] idParts = id.split("/");

    return idParts[idParts.length - 1];
  }

  /**
   * Instant.ofEpochSecond throws only for seconds outside Instant's supported range; that case is
   * logged and yields an empty Optional, so the property is left out.
   */
  private Optional<Instant> formatDate(TracingContext ctx, long epochSecond) {
    try {
      return Optional.of(Instant.ofEpochSecond(epochSecond));
    } catch (Exception e) {
      log.entry("google_dataplex_date_parsing_failed")
          .context(ctx)
          .with("date_epoch", epochSecond)
          .warn(e);
      return Optional.empty();
    }
  }

  /**
   * Closes the client before the repository; an exception is logged with the connection code and
   * not rethrown.
   */
  public void close() {
    try {
      client.close();
      lineageRepository.close();
    } catch (Exception e) {
      log.entry("google_dataplex_connector_close_failed")
          .with("connection_code", connectionCode)
          .error(e);
    }
  }

  public Set<PropertyDefinition> getProperties() {
    return GoogleDataplexMetadata.propertyDefinitionSet();
  }
}
