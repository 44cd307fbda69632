// Stand-in for the platform's connector SDK: a table of a database, by its parts.
package almero.connector.commons.db;

import lombok.RequiredArgsConstructor;
import lombok.Setter;
import lombok.experimental.Accessors;

/** The flag given to the builder is kept as given; references do not use it. */
public record DbTable(
    DbEngine engine,
    boolean caseSensitive,
    String host,
    Integer port,
    String database,
    String schema,
    String table) {

  public static Builder builder(DbEngine engine, boolean caseSensitive) {
    return new Builder(engine, caseSensitive);
  }

  @RequiredArgsConstructor
  @Setter
  @Accessors(fluent = true, chain = true)
  public static class Builder {
    private final DbEngine engine;
    private final boolean caseSensitive;
    private String host;
    private Integer port;
    private String database;
    private String schema;
    private String table;

    public DbTable build() {
      return new DbTable(engine, caseSensitive, host, port, database, schema, table);
    }
  }
}
