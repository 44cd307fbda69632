// Stand-in for the platform's connector SDK: the token that asks for one page of a listing.
package almero.connector.commons.collection;

import lombok.Value;

@Value
public class Token<T> {
  T value;

  public static <T> Token<T> first() {
    return new Token<>(null);
  }

  public static <T> Token<T> next(T value) {
    return new Token<>(value);
  }

  public boolean isFirst() {
    return value == null;
  }
}
