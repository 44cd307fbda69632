/*
 * Runs a Google API call behind the given Quota: it takes a permit before each attempt and retries
 * when the service throws ResourceExhaustedException. A logged GoogleApiException ends the call if
 * no permit arrives within the timeout or the retries run out.
 */
package almero.connector.google.cloud.dataplex.util;

import com.google.api.gax.rpc.ResourceExhaustedException;

import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import almero.connector.commons.api.quota.Quota;
import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;

public class GoogleApiQuota {

    public static <T> T callWithQuota(GoogleApiQuotaConfig config, SimpleLogger log, TracingContext ctx, String callName, Quota quota,
                                      Supplier<T> caller) {
        int retryCount = 0;
        // The count starts at 0 and the check is inclusive, so maxRetriesQuota 10 allows up to 11
        // attempts.
        while (retryCount <= config.getMaxRetriesQuota()) {
            if (!quota.consume(config.getQuotaTimeoutMinutes(), TimeUnit.MINUTES)) {
                throw log.entry(callName + "_quota_exhausted")
                        .context(ctx)
                        .with("timeout_minutes", config.getQuotaTimeoutMinutes())
                        .exception(GoogleApiException::new);
            }
            try {
                return caller.get();
            } catch (ResourceExhaustedException ree) {
                // Reports the server-side exhaustion to the quota before the retry is counted.
                quota.exhausted();
                log.entry(callName + "_resource_exhausted").context(ctx).veryQuiet().warn(ree);
                retryCount++;
            }
        }
        throw log.entry(callName + "_too_many_retries")
                .context(ctx)
                .with("max_retries", config.getMaxRetriesQuota())
                .exception(GoogleApiException::new);
    }
}
