// Stand-in for the platform's connector SDK: string helpers.
package almero.connector.commons.util;

public final class StringUtil {
  private StringUtil() {}

  public static boolean isEmpty(String value) {
    return value == null || value.isEmpty();
  }
}
