package almero.connector.google.cloud.dataplex.client.model;

import lombok.Builder;
import lombok.Value;

/**
 * Java Bean used to contains a Dataplex Entry Id
 *
 * <p>This class is closely related to {@link ItemRef} but is instead used to provide additional
 * contextual information about an Entry.
 */
@Value
@Builder
public class EntryCtx {
  String projectId;
  String locationId;
  String entryGroupId;
  String entryNameId;
  String parentName;

  /**
   * Splits on "/" and reads segments 1, 3, 5 and 7. For
   * "projects/p/locations/l/entryGroups/g/entries/e" this gives p, l, g, e. Fewer than eight
   * segments throws ArrayIndexOutOfBoundsException.
   */
  public static EntryCtx fromParentName(String parentName) {
    String[] parent = parentName.split("/");
    // Composition of the parent name with the entry group being the 6th element
    // e.g  projects/myproject/locations/myLocation/entryGroups/@bigquery/entries
    // myDataset@myDatabase@myTable
    return EntryCtx.builder()
        .projectId(parent[1])
        .locationId(parent[3])
        .entryGroupId(parent[5]) // entry group
        .entryNameId(parent[7]) // entry name
        .parentName(parentName)
        .build();
  }
}
