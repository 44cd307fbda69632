// Stand-in for the platform's connector SDK: collects the properties of an item.
package almero.connector.property;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class PropertiesBuilder {
  private final Map<PropertyDefinition<?>, Object> properties = new LinkedHashMap<>();

  public static PropertiesBuilder create() {
    return new PropertiesBuilder();
  }

  public <T> PropertiesBuilder put(PropertyDefinition<T> definition, T value) {
    properties.put(definition, value);
    return this;
  }

  public Map<PropertyDefinition<?>, Object> build() {
    return Collections.unmodifiableMap(new LinkedHashMap<>(properties));
  }
}
