// Stand-in for the platform's connector SDK: the database engines that references can name.
package almero.connector.commons.db;

public enum DbEngine {
  BIGQUERY,
  REDSHIFT,
  MYSQL,
  ORACLE,
  POSTGRESQL,
  SQLSERVER,
  SNOWFLAKE,
  DB2,
  HIVE,
  UNKNOWN
}
