package almero.connector.google.cloud.dataplex.util;

import lombok.Value;
import lombok.val;

import almero.connector.ConnectionConfiguration;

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
     * Options that are not set keep the builder defaults. Values are read as long and cut down
     * with intValue, so values outside the int range wrap. pageSize is never read here and stays
     * 1000.
     */
    public static GoogleApiQuotaConfig of(ConnectionConfiguration configuration) {
        val repositoryConfig = GoogleApiQuotaConfig.builder();
        configuration.getLongOptional("quota.max_retries").ifPresent(maxRetries -> repositoryConfig.maxRetriesQuota(maxRetries.intValue()));
        configuration.getLongOptional("quota.timeout_minutes").ifPresent(timeout -> repositoryConfig.quotaTimeoutMinutes(timeout.intValue()));
        configuration.getLongOptional("quota.reads_per_minute").ifPresent(timeout -> repositoryConfig.readsPerMinuteQuota(timeout.intValue()));
        configuration.getLongOptional("quota.searches_per_user_per_minute").ifPresent(quota -> repositoryConfig.searchesPerMinuteQuota(quota.intValue()));
        return repositoryConfig.build();
    }
}
