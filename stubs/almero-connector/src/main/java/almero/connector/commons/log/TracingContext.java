// Stand-in for the platform's connector SDK: what a log entry belongs to.
package almero.connector.commons.log;

import almero.connector.common.ItemIdentifier;

public record TracingContext(String operation, String connection, ItemIdentifier item) {

  public static TracingContext newConnector(String connection) {
    return new TracingContext("new_connector", connection, null);
  }

  public static TracingContext inventory(String connection) {
    return new TracingContext("inventory", connection, null);
  }
}
