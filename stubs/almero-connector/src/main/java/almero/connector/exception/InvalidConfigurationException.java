// Stand-in for the platform's connector SDK: a configuration value that cannot be used.
package almero.connector.exception;

public class InvalidConfigurationException extends RuntimeException {
  public InvalidConfigurationException(String message, Throwable cause) {
    super(message, cause);
  }
}
