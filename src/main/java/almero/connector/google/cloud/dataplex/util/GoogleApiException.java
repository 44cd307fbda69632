package almero.connector.google.cloud.dataplex.util;

/**
 * Unchecked exception for a Google API call that could not be made within its quota.
 */
public class GoogleApiException extends RuntimeException {

    public GoogleApiException(String message) {
        super(message);
    }
}
