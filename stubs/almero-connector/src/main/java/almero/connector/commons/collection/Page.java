// Stand-in for the platform's connector SDK: one page of a listing, and the token of the next.
package almero.connector.commons.collection;

import java.util.List;

import lombok.Value;

@Value
public class Page<T, E> {
  List<E> items;
  /** Null on the last page. */
  Token<T> next;

  public static <T, E> Page<T, E> of(List<E> items, Token<T> next) {
    return new Page<>(items, next);
  }

  public static <T, E> Page<T, E> last(List<E> items) {
    return new Page<>(items, null);
  }
}
