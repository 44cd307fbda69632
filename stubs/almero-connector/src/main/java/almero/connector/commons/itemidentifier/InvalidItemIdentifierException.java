// Stand-in for the platform's connector SDK: an item identifier that a connector cannot read.
package almero.connector.commons.itemidentifier;

public class InvalidItemIdentifierException extends RuntimeException {
  public InvalidItemIdentifierException(String message) {
    super(message);
  }
}
