// Stand-in for the platform's connector SDK: the platform's types of fields.
package almero.connector.dataset;

public enum DataType {
  Unknown,
  Struct,
  Boolean,
  Byte,
  Integer,
  Long,
  Short,
  Double,
  String,
  Date,
  Time,
  Timestamp,
  Binary,
  Map
}
