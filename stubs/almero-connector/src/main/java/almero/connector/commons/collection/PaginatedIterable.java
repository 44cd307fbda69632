// Stand-in for the platform's connector SDK: a listing fetched page by page, as it is read.
package almero.connector.commons.collection;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.function.Function;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(staticName = "of")
public class PaginatedIterable<T, E> implements Iterable<E> {
  private final Function<Token<T>, Page<T, E>> fetchPage;

  @Override
  public Iterator<E> iterator() {
    return new Iterator<>() {
      private Token<T> next = Token.first();
      private Iterator<E> page = Collections.emptyIterator();

      @Override
      public boolean hasNext() {
        while (!page.hasNext() && next != null) {
          final Page<T, E> fetched = fetchPage.apply(next);
          page = fetched.getItems().iterator();
          next = fetched.getNext();
        }
        return page.hasNext();
      }

      @Override
      public E next() {
        if (!hasNext()) {
          throw new NoSuchElementException();
        }
        return page.next();
      }
    };
  }

  public Stream<E> stream() {
    return StreamSupport.stream(spliterator(), false);
  }
}
