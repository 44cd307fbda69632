/*
 * Holds the four ids of a BigQuery item (entry group, project, dataset, table) and converts them
 * to and from the connector's identification properties, qualified names and Dataplex entry names.
 * of() reads an ItemIdentifier carrying the four keys, and toItemIdentifier and toLabelIdentifier
 * write the same keys back in a fixed order. toFullEntryName builds a Dataplex entry path that
 * REGEX_BIGQUERY_FULL_NAME matches, so fromBigQueryParentName can parse such a path back into an
 * instance.
 */
package almero.connector.google.cloud.dataplex.client.model;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Value;

import almero.connector.common.IdentificationProperty;
import almero.connector.common.ItemIdentifier;
import almero.connector.common.ItemInventory;
import almero.connector.common.LabelIdentifier;
import almero.connector.commons.itemidentifier.InvalidItemIdentifierException;

/**
 * The reference of a bigquery item, using dataplex ids.
 * <br>
 * This class helps making the link between our ItemIdentifier and google dataplex ids.
 *
 * <p>A BigQuery item is identified by 4 ids named "dataplex ids":
 * <ul>
 *   <li>entryGroup</li>
 *   <li>project</li>
 *   <li>dataset</li>
 *   <li>table</li>
 * </ul>
 *
 * <p>They are linked to the itemIdentifier keys {@link #ENTRY_GROUP_KEY},
 * {@link #ENTRY_PROJECT_KEY},
 * {@link #ENTRY_DATASET_KEY},
 * {@link #ENTRY_TABLE_KEY}
 */
@Value
@Builder
public class ItemRef {
  public static final String ENTRY_GROUP_KEY = "entry_group";
  public static final String ENTRY_PROJECT_KEY = "project";
  public static final String ENTRY_DATASET_KEY = "dataset";
  public static final String ENTRY_TABLE_KEY = "table";
  /**
   * The fixed segment between "/entries/" and "/projects/" in the entry path built by
   * toFullEntryName.
   */
  private static final String BIGQUERY_ENTRY_ID = "bigquery.googleapis.com";

  /**
   * Groups 1 to 4 capture entry group, project, dataset and table; the leading project and
   * location segments must be present but are not captured, and the whole string must match.
   */
  public static final String REGEX_BIGQUERY_FULL_NAME =
      "^projects\\/.*\\/locations\\/.*\\/entryGroups\\/(.*)\\/entries\\/bigquery.googleapis.com\\/projects\\/(.*)\\/datasets\\/(.*)\\/tables\\/(.*)$";

  String entryGroup;
  String entryProject;
  String entryDataset;
  String entryTable;

  /**
   * The entry group without "@", followed by ":" and the entryProject, entryDataset and entryTable
   * joined by dots.
   */
  public String getBigQueryFullyQualifiedName() {
    // For entryGroup "@bigquery", project "p", dataset "d" and table "t" this gives
    // "bigquery:p.d.t", the form LineageRepository compares against lineage link target names.
    return getEntryGroup().replace("@", "") + ":" +
        String.join(".", Arrays.asList(getEntryProject(), getEntryDataset(), getEntryTable()));
  }

  /**
   * The entryProject, followed by the entryDataset, followed by the entryTable, joined by dots:
   * <p>
   * "my-project.my-dataset.my-table"
   */
  public String getBigQueryDataplexQualifiedName() {
    return String.join(".", Arrays.asList(getEntryProject(), getEntryDataset(), getEntryTable()));
  }

  /**
   * Duplicate keys make toMap throw IllegalStateException before the size check runs. Only the
   * property count is checked, so four properties with other keys give an ItemRef whose missing
   * fields are null.
   */
  public static ItemRef of(ItemIdentifier itemIdentifier) {
    var mapValues = itemIdentifier.getIdentificationProperties().stream()
        .collect(Collectors.toMap(IdentificationProperty::getKey, IdentificationProperty::getValue));

    // Any count other than exactly four, including an empty list, is rejected.
    if (itemIdentifier.getIdentificationProperties().size() == 4) {
      return ItemRef.builder().entryGroup(mapValues.get(ENTRY_GROUP_KEY))
          .entryProject(mapValues.get(ENTRY_PROJECT_KEY))
          .entryDataset(mapValues.get(ENTRY_DATASET_KEY))
          .entryTable(mapValues.get(ENTRY_TABLE_KEY))
          .build();
    } else {
      throw new InvalidItemIdentifierException("dataplex_item_identifier_malformed");
    }
  }

  public ItemIdentifier toItemIdentifier() {
    final var entryGroup = IdentificationProperty.of(ENTRY_GROUP_KEY, getEntryGroup());
    final var entryProject = IdentificationProperty.of(ENTRY_PROJECT_KEY, getEntryProject());
    final var entryDataset = IdentificationProperty.of(ENTRY_DATASET_KEY, getEntryDataset());
    final var entryTable = IdentificationProperty.of(ENTRY_TABLE_KEY, getEntryTable());
    return ItemIdentifier.builder().identificationProperties(List.of(entryGroup, entryProject,
        entryDataset, entryTable)).build();
  }

  /**
   * Same four properties in the same order as toItemIdentifier, wrapped as a label identifier
   * instead.
   */
  public LabelIdentifier toLabelIdentifier() {
    final var entryGroup = IdentificationProperty.of(ENTRY_GROUP_KEY, getEntryGroup());
    final var entryProject = IdentificationProperty.of(ENTRY_PROJECT_KEY, getEntryProject());
    final var entryDataset = IdentificationProperty.of(ENTRY_DATASET_KEY, getEntryDataset());
    final var entryTable = IdentificationProperty.of(ENTRY_TABLE_KEY, getEntryTable());
    return LabelIdentifier.builder().identificationProperties(List.of(entryGroup, entryProject,
        entryDataset, entryTable)).build();
  }

  public ItemInventory toItemInventory() {
    return ItemInventory.of(this.toItemIdentifier(), this.toLabelIdentifier());
  }

  /**
   * For project "p", location "eu", entryGroup "g", dataset "d" and table "t" this gives
   * "projects/p/locations/eu/entryGroups/g/entries/bigquery.googleapis.com/projects/p/datasets/d/tables/t".
   * The entry project is used as the owning project as well.
   */
  public String toFullEntryName(String location) {
    return "projects/" + this.getEntryProject() + "/locations/" + location + "/entryGroups/"
        + this.getEntryGroup() + "/entries/" + BIGQUERY_ENTRY_ID + "/projects/"
        + this.getEntryProject() + "/datasets/" + this.getEntryDataset() + "/tables/"
        + this.getEntryTable();
  }

  /**
   * Returns empty rather than throwing when the name is not a BigQuery entry path.
   */
  public static Optional<ItemRef> fromBigQueryParentName(String parentName) {
    // The pattern is compiled again on each call.
    Pattern pattern = Pattern.compile(REGEX_BIGQUERY_FULL_NAME);
    Matcher matcher = pattern.matcher(parentName);
    if (matcher.matches()) {
      String entryGroup = matcher.group(1);
      String entryProject = matcher.group(2);
      String entryDataset = matcher.group(3);
      String entryTable = matcher.group(4);
      return Optional.of(ItemRef.builder()
          .entryGroup(entryGroup)
          .entryProject(entryProject)
          .entryDataset(entryDataset)
          .entryTable(entryTable)
          .build());
    } else {
      return Optional.empty();
    }
  }
}
