/*
 * Declares the property definitions a connection can attach to extracted datasets, each built from
 * a label string, and gathers all fourteen into one set that
 * GoogleDataplexConnection.getProperties() reports.
 */
package almero.connector.google.cloud.dataplex;

import java.util.Set;

import almero.connector.property.InstantPropertyDefinition;
import almero.connector.property.PropertyDefinition;
import almero.connector.property.StringPropertyDefinition;

public class GoogleDataplexMetadata {
  private GoogleDataplexMetadata() {
    // prevent instantiation
  }

  public static final StringPropertyDefinition PROJECT_ID = new StringPropertyDefinition("Project Id");
  public static final StringPropertyDefinition LOCATION_ID = new StringPropertyDefinition("Location Id");
  public static final StringPropertyDefinition ENTRY_GROUP = new StringPropertyDefinition("Entry Group");
  public static final StringPropertyDefinition ENTRY_ID = new StringPropertyDefinition("Entry Id");
  public static final StringPropertyDefinition ENTRY_PROJECT = new StringPropertyDefinition("Entry Project");
  public static final StringPropertyDefinition ENTRY_DATASET = new StringPropertyDefinition("Entry Dataset");
  public static final StringPropertyDefinition ENTRY_TABLE = new StringPropertyDefinition("Entry Table");
  /**
   * Instant-typed definitions; the connection fills these from an entry's create and update times
   * in whole seconds, while the other definitions take strings.
   */
  public static final InstantPropertyDefinition CREATED_AT = new InstantPropertyDefinition("Created At");
  public static final InstantPropertyDefinition UPDATED_AT = new InstantPropertyDefinition("Updated At");
  public static final StringPropertyDefinition TYPE = new StringPropertyDefinition("Type");
  public static final StringPropertyDefinition FORMAT = new StringPropertyDefinition("Format");
  public static final StringPropertyDefinition DATA_PATH = new StringPropertyDefinition("Data Path");
  public static final StringPropertyDefinition CATALOG_ENTRY = new StringPropertyDefinition("Catalog Entry");
  public static final StringPropertyDefinition SOURCE_SYSTEM = new StringPropertyDefinition("Source System");

  /**
   * Set.of returns an unmodifiable set and throws IllegalArgumentException if two elements are
   * equal, so a constant listed twice, or two definitions that compare equal, fail at call time.
   */
  public static Set<PropertyDefinition> propertyDefinitionSet() {
    return Set.of(
        PROJECT_ID,
        LOCATION_ID,
        ENTRY_GROUP,
        ENTRY_ID,
        ENTRY_PROJECT,
        ENTRY_DATASET,
        ENTRY_TABLE,
        CREATED_AT,
        UPDATED_AT,
        TYPE,
        FORMAT,
        DATA_PATH,
        CATALOG_ENTRY,
        SOURCE_SYSTEM);
  }
}
