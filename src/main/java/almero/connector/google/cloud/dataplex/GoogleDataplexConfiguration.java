/*
 * String keys under which connection settings are looked up; the connector reads the project and
 * location keys directly when it builds a connection.
 */
package almero.connector.google.cloud.dataplex;

public class GoogleDataplexConfiguration {

  /** Prevents initialization. */
  private GoogleDataplexConfiguration() {}

  /**
   * The project value is passed whole to GoogleCloudConfig as a project id list, and the
   * connection lists entry groups for each project in it.
   */
  public static final String PROJECT_ID = "scope.project_id";
  public static final String LOCATION_ID = "scope.location_id";

  public static final String JSON_KEY = "connection.json_key";

  public static final String QUOTA_MAX_RETRIES = "quota.max_retries";

  public static final String QUOTA_TIMEOUT_MINUTES = "quota.timeout_minutes";

  public static final String QUOTA_READS_PER_MINUTE = "quota.reads_per_minute";
  public static final String QUOTA_SEARCHES_PER_USER_PER_MINUTE =
      "quota.searches_per_user_per_minute";
}
