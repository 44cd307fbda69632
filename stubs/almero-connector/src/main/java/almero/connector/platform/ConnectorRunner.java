// Stand-in for the data-catalog platform that loads connector plug-ins: a short runner that plays
// its part for one connection, not the platform itself.
package almero.connector.platform;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.pf4j.DefaultPluginManager;
import org.pf4j.PluginManager;

import almero.connector.ConnectionConfiguration;
import almero.connector.Connector;
import almero.connector.common.ItemInventory;
import almero.connector.dataset.Dataset;
import almero.connector.inventory.InventoryConnection;

/**
 * Usage: ConnectorRunner PLUGINS_FOLDER CONFIGURATION.properties. The connection is named after
 * the file, without its extension, and takes every property of it as an option.
 */
public final class ConnectorRunner {
  private ConnectorRunner() {}

  public static void main(String[] args) throws Exception {
    final PluginManager plugins = new DefaultPluginManager(Path.of(args[0]));
    plugins.loadPlugins();
    plugins.startPlugins();
    final Connector connector = plugins.getExtensions(Connector.class).get(0);
    System.out.println("connector " + connector.getConnectorId());

    final Path file = Path.of(args[1]);
    final Properties properties = new Properties();
    try (Reader reader = Files.newBufferedReader(file)) {
      properties.load(reader);
    }
    final Map<String, String> options = new HashMap<>();
    properties.stringPropertyNames().forEach(key -> options.put(key, properties.getProperty(key)));
    final String name = file.getFileName().toString().replaceFirst("\\.[^.]*$", "");

    try (InventoryConnection connection =
        connector.newConnection(new ConnectionConfiguration(name, options))) {
      final List<ItemInventory> inventory = connection.inventory().collect(Collectors.toList());
      inventory.forEach(item -> System.out.println("inventory " + item.getLabel()));
      connection
          .extractItems(inventory.stream().map(ItemInventory::getId))
          .map(Dataset.class::cast)
          .forEach(ConnectorRunner::print);
      connection.getProperties().forEach(definition -> System.out.println("definition " + definition));
    }
    plugins.stopPlugins();
  }

  private static void print(Dataset dataset) {
    System.out.println("dataset " + dataset.getName() + ": " + dataset.getDescription());
    dataset.getFields().forEach(field -> System.out.println("  field " + field.getNativeIndex()
        + " " + field.getName() + " " + field.getNativeType() + " -> " + field.getDataType()
        + (field.isNullable() ? " nullable" : " not null")));
    dataset.getProperties().forEach((definition, value) ->
        System.out.println("  property " + definition.getLabel() + " = " + value));
    dataset.getSourceDatasets().forEach(source -> System.out.println("  source " + source));
  }
}
