/*
 * Checks the mapping between platform identifiers and Dataplex resource names for one table p.d.t
 * in location eu: how ItemRef round trips and what it refuses, how EntryCtx splits an entry name
 * into its ids, and how FieldType maps type names to DataType whatever their case.
 */
package almero.connector.google.cloud.dataplex.client.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import org.junit.jupiter.api.Test;

import almero.connector.common.IdentificationProperty;
import almero.connector.common.ItemIdentifier;
import almero.connector.commons.itemidentifier.InvalidItemIdentifierException;
import almero.connector.dataset.DataType;

class ModelTest {
  private static final String ENTRY_GROUP = "projects/p/locations/eu/entryGroups/@bigquery";
  /**
   * A table entry name is the entry group name, then /entries/ and the BigQuery resource path of
   * the table.
   */
  private static final String TABLE_ENTRY =
      ENTRY_GROUP + "/entries/bigquery.googleapis.com/projects/p/datasets/d/tables/t";
  private static final ItemRef REF =
      ItemRef.builder().entryGroup("@bigquery").entryProject("p").entryDataset("d").entryTable("t").build();

  @Test
  void itemRefRoundTripsThroughItsIdentifierAndEntryName() {
    assertEquals(REF, ItemRef.of(REF.toItemIdentifier()));
    // The location is passed in, since an ItemRef holds only the group, project, dataset and
    // table.
    assertEquals(TABLE_ENTRY, REF.toFullEntryName("eu"));
    assertEquals(Optional.of(REF), ItemRef.fromBigQueryParentName(TABLE_ENTRY));
    assertEquals("bigquery:p.d.t", REF.getBigQueryFullyQualifiedName());
    assertEquals("p.d.t", REF.getBigQueryDataplexQualifiedName());
  }

  @Test
  void itemRefRefusesAnIdentifierWithoutFourPropertiesAndNamesOtherThanTables() {
    // An identifier missing three of the four properties is refused.
    assertThrows(InvalidItemIdentifierException.class,
        () -> ItemRef.of(ItemIdentifier.of(IdentificationProperty.of(ItemRef.ENTRY_TABLE_KEY, "t"))));
    // Names that stop at a dataset or belong to another service give empty rather than throwing.
    assertTrue(ItemRef.fromBigQueryParentName(
        ENTRY_GROUP + "/entries/bigquery.googleapis.com/projects/p/datasets/d").isEmpty());
    assertTrue(ItemRef.fromBigQueryParentName(
        ENTRY_GROUP + "/entries/pubsub.googleapis.com/projects/p/topics/t").isEmpty());
  }

  @Test
  void entryCtxReadsTheIdsOfAnEntryName() {
    final EntryCtx ctx = EntryCtx.fromParentName(ENTRY_GROUP + "/entries/@bigquery_entry");
    assertEquals("p", ctx.getProjectId());
    assertEquals("eu", ctx.getLocationId());
    assertEquals("@bigquery", ctx.getEntryGroupId());
    assertEquals("@bigquery_entry", ctx.getEntryNameId());
    // For a table entry the entry name id is only the first segment after /entries/, not the table
    // path.
    assertEquals("bigquery.googleapis.com", EntryCtx.fromParentName(TABLE_ENTRY).getEntryNameId());
  }

  @Test
  void fieldTypeMapsDataplexTypesWhateverTheirCase() {
    assertEquals(DataType.Long, FieldType.of("INT64"));
    assertEquals(DataType.Integer, FieldType.of("int"));
    assertEquals(DataType.Struct, FieldType.of("RECORD"));
    assertEquals(DataType.Double, FieldType.of("Decimal"));
    assertEquals(DataType.Timestamp, FieldType.of("TIMESTAMP"));
    assertEquals(DataType.Binary, FieldType.of("object"));
    // Types without a mapping, and null, become Unknown rather than throwing.
    assertEquals(DataType.Unknown, FieldType.of("NUMERIC"));
    assertEquals(DataType.Unknown, FieldType.of(null));
  }
}
