/*
 * Unchecked exception that keeps both a message and the underlying cause.
 */
package almero.connector.google.cloud.dataplex.util;

public class GoogleApiPermissionDeniedException extends RuntimeException {

    public GoogleApiPermissionDeniedException(String message, Throwable cause) {
        super(message, cause);
    }
}
