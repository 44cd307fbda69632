// Stand-in for the platform's connector SDK: parses and processes item identifiers one by one.
package almero.connector.commons.itemidentifier;

import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

import almero.connector.common.ItemIdentifier;
import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;

@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class ItemIdentifierProcessor<T, R> {
  private static final SimpleLogger log = SimpleLogger.of(ItemIdentifierProcessor.class);
  private final String name;
  private final Function<ItemIdentifier, T> parser;
  private final BiFunction<TracingContext, T, R> processor;
  private final Supplier<R> defaultResult;

  public static Builder<Object, Object> builder(String name) {
    return new Builder<>(name, null, null, null);
  }

  /**
   * Each identifier, as the stream is read, is parsed and processed; a failure in either is logged
   * and gives the default result, and the next identifiers still come.
   */
  public Stream<R> process(String connectionCode, Stream<ItemIdentifier> identifiers) {
    return identifiers.map(
        identifier -> {
          final TracingContext ctx = new TracingContext(name, connectionCode, identifier);
          try {
            return processor.apply(ctx, parser.apply(identifier));
          } catch (RuntimeException e) {
            log.entry(name + "_failed").context(ctx).error(e);
            return defaultResult.get();
          }
        });
  }

  @AllArgsConstructor(access = AccessLevel.PRIVATE)
  public static class Builder<T, R> {
    private final String name;
    private final Function<ItemIdentifier, T> parser;
    private final BiFunction<TracingContext, T, R> processor;
    private final Supplier<R> defaultResult;

    public <P> Builder<P, R> parser(Function<ItemIdentifier, P> parser) {
      return new Builder<>(name, parser, null, defaultResult);
    }

    public <Q> Builder<T, Q> processor(BiFunction<TracingContext, T, Q> processor) {
      return new Builder<>(name, parser, processor, null);
    }

    public Builder<T, R> defaultResult(Supplier<R> defaultResult) {
      return new Builder<>(name, parser, processor, defaultResult);
    }

    public ItemIdentifierProcessor<T, R> build() {
      return new ItemIdentifierProcessor<>(name, parser, processor, defaultResult);
    }
  }
}
