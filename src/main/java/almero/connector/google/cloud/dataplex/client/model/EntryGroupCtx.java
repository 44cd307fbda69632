package almero.connector.google.cloud.dataplex.client.model;

import lombok.Builder;
import lombok.Value;

/** Java Bean used to contains a Dataplex Entry Group Id */
@Value
@Builder
public class EntryGroupCtx {
  /**
   * Lombok makes these fields private final with getters only. Values are set by the caller, with
   * no parsing.
   */
  String projectId;
  String locationId;
  String entryGroupId;
  String parentName;
}
