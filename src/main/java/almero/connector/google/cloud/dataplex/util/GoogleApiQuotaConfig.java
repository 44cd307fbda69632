/*
 * Immutable set of paging, retry and per-minute call limits, built through a Lombok builder whose
 * defaults apply to any value the connection configuration leaves out.
 */
package almero.connector.google.cloud.dataplex.util;

import lombok.Value;
import lombok.val;

import almero.connector.ConnectionConfiguration;
import almero.connector.google.cloud.dataplex.GoogleDataplexConfiguration;

@Value
@lombok.Builder
public class GoogleApiQuotaConfig {
    @lombok.Builder.Default
    int pageSize = 1000;

    @lombok.Builder.Default
    int maxRetriesQuota = 10;

    @lombok.Builder.Default
    int searchesPerMinuteQuota = 180;

    @lombok.Builder.Default
    int quotaTimeoutMinutes = 10;

    @lombok.Builder.Default
    int readsPerMinuteQuota = 400;

    /**
     * Each option that is present overrides only its own field; pageSize is never read from the
     * configuration, so it stays 1000.
     */
    public static GoogleApiQuotaConfig of(ConnectionConfiguration configuration) {
        val builder = GoogleApiQuotaConfig.builder();
        // Long values are narrowed with intValue(), so a value beyond the int range wraps instead
        // of failing.
        configuration.getLongOptional(GoogleDataplexConfiguration.QUOTA_MAX_RETRIES).ifPresent(maxRetries -> builder.maxRetriesQuota(maxRetries.intValue()));
        configuration.getLongOptional(GoogleDataplexConfiguration.QUOTA_TIMEOUT_MINUTES).ifPresent(timeout -> builder.quotaTimeoutMinutes(timeout.intValue()));
        configuration.getLongOptional(GoogleDataplexConfiguration.QUOTA_READS_PER_MINUTE).ifPresent(readsPerMinute -> builder.readsPerMinuteQuota(readsPerMinute.intValue()));
        configuration.getLongOptional(GoogleDataplexConfiguration.QUOTA_SEARCHES_PER_USER_PER_MINUTE).ifPresent(quota -> builder.searchesPerMinuteQuota(quota.intValue()));
        return builder.build();
    }
}
