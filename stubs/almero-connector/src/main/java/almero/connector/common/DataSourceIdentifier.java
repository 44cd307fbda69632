// Stand-in for the platform's connector SDK: the identifier of a data source outside this connection.
package almero.connector.common;

import java.util.List;

import lombok.Value;

@Value
public class DataSourceIdentifier {
  List<IdentificationProperty> identificationProperties;

  public static DataSourceIdentifier of(IdentificationProperty... properties) {
    return new DataSourceIdentifier(List.of(properties));
  }
}
