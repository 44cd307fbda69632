/*
 * Loads the packaged plug-in jar from target/plugins with PF4J, which must already exist, and
 * checks it registers exactly one Connector, GoogleDataplexConnector, with id google-dataplex-v2.
 */
package almero.connector.google.cloud.dataplex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.pf4j.DefaultPluginManager;
import org.pf4j.PluginManager;

import almero.connector.Connector;

/** Runs after packaging, on the plug-in jar that the build leaves in target/plugins. */
class GoogleDataplexPluginIT {

  @Test
  void pf4jFindsTheConnectorExtensionInTheBuiltPlugin() {
    final PluginManager plugins = new DefaultPluginManager(Path.of("target/plugins"));
    plugins.loadPlugins();
    plugins.startPlugins();
    final List<Connector> connectors =
        plugins.getExtensions(Connector.class, "google-dataplex-connector");
    assertEquals(1, connectors.size());
    // Compared by name because the plug-in's own class loader loads the class, so its Class object
    // differs from the test's.
    assertEquals(GoogleDataplexConnector.class.getName(), connectors.get(0).getClass().getName());
    assertEquals("google-dataplex-v2", connectors.get(0).getConnectorId());
    plugins.stopPlugins();
  }
}
