// Stand-in for the platform's connector SDK: a property holding text.
package almero.connector.property;

public class StringPropertyDefinition extends PropertyDefinition<String> {
  public StringPropertyDefinition(String label) {
    super(label, String.class);
  }
}
