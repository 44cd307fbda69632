// Stand-in for the platform's connector SDK: the extension point that connector plug-ins implement.
package almero.connector;

import org.pf4j.ExtensionPoint;

import almero.connector.exception.InvalidConfigurationException;
import almero.connector.inventory.InventoryConnection;

public interface Connector extends ExtensionPoint {
  String getConnectorId();

  InventoryConnection newConnection(ConnectionConfiguration configuration)
      throws InvalidConfigurationException;
}
