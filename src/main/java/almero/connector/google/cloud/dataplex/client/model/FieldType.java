package almero.connector.google.cloud.dataplex.client.model;

import java.util.Locale;

import almero.connector.dataset.DataType;

/** Helper to convert google data types into Almero {@link DataType} */
public final class FieldType {

  /**
   * This method maps the field types supported by Dataplex into the {@link DataType} supported by
   * Almero
   *
   * @param fieldType the field type extracted from Dataplex API.
   * @return the field type {@link DataType} based on input string
   */
  public static DataType of(String fieldType) {
    if (fieldType == null) return DataType.Unknown;
    // Locale.ENGLISH keeps case folding independent of the default locale. For example, under a
    // Turkish locale "INT" would not fold to "int".
    switch (fieldType.toLowerCase(Locale.ENGLISH)) {
      // Nested and composite types, including interval, are all reported as Struct.
      case "struct":
      case "interval":
      case "array":
      case "record":
        return DataType.Struct;
      case "boolean":
        return DataType.Boolean;
      case "byte":
        return DataType.Byte;
      case "int":
      case "integer":
      case "int32":
        return DataType.Integer;
      case "long":
      case "int64":
        return DataType.Long;
      case "short":
      case "int16":
        return DataType.Short;
      // Decimal is mapped to Double as well, so its exact precision is not represented.
      case "decimal":
      case "double":
      case "float":
        return DataType.Double;
      case "string":
      case "char":
        return DataType.String;
      case "date":
        return DataType.Date;
      case "time":
        return DataType.Time;
      case "timestamp":
        return DataType.Timestamp;
      case "binary":
      case "object":
        return DataType.Binary;
      case "map":
        return DataType.Map;
      // These names are listed explicitly but behave like default. Any unrecognised type yields
      // Unknown and never throws.
      case "null":
      case "undefined":
      case "type_unspecified":
      default:
        return DataType.Unknown;
    }
  }
}
