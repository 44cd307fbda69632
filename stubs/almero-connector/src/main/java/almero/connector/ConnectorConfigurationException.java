// Stand-in for the platform's connector SDK: a connection configuration that is refused.
package almero.connector;

public class ConnectorConfigurationException extends RuntimeException {
  public ConnectorConfigurationException(String message) {
    super(message);
  }
}
