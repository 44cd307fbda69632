/*
 * Tests the utility classes without a server: the project list split, quota options read from a
 * configuration, the retry and give-up rules of callWithQuota, and the proxy port the gRPC channel
 * provider picks when none is set. The quota tests pass through call(), which fixes logger,
 * context and call name, and throw exhausted() errors as the API does when out of quota.
 */
package almero.connector.google.cloud.dataplex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.api.gax.grpc.GrpcStatusCode;
import com.google.api.gax.grpc.InstantiatingGrpcChannelProvider;
import com.google.api.gax.rpc.ResourceExhaustedException;

import io.grpc.ForwardingChannelBuilder2;
import io.grpc.HttpConnectProxiedSocketAddress;
import io.grpc.ManagedChannelBuilder;
import io.grpc.ProxyDetector;
import io.grpc.Status;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.junit.jupiter.api.Test;

import almero.connector.ConnectionConfiguration;
import almero.connector.commons.api.quota.Quota;
import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;

class UtilTest {
  private static final SimpleLogger LOG = SimpleLogger.of(UtilTest.class);
  private static final TracingContext CTX = TracingContext.inventory("test");

  @Test
  void cloudConfigSplitsTheProjectList() {
    final GoogleCloudConfig config =
        GoogleCloudConfig.builder().setProjectIdList("p1, p2").setLocationId("eu").build();
    // The list is split on commas and trimmed; a null list gives an empty one.
    assertEquals(List.of("p1", "p2"), config.projectIdList());
    assertEquals(List.of(), GoogleCloudConfig.builder().setProjectIdList(null).build().projectIdList());
  }

  @Test
  void quotaConfigReadsTheQuotaOptionsAndKeepsDefaultsForTheOthers() {
    final GoogleApiQuotaConfig config = GoogleApiQuotaConfig.of(new ConnectionConfiguration("c",
        Map.of("quota.max_retries", "3", "quota.timeout_minutes", "2", "quota.reads_per_minute", "50")));
    assertEquals(3, config.getMaxRetriesQuota());
    assertEquals(2, config.getQuotaTimeoutMinutes());
    assertEquals(50, config.getReadsPerMinuteQuota());
    // Options not given keep their defaults: 180 searches a minute and pages of 1000.
    assertEquals(180, config.getSearchesPerMinuteQuota());
    assertEquals(1000, config.getPageSize());
  }

  @Test
  void quotaRetriesAfterResourceExhaustedUntilTheCallSucceeds() {
    final AtomicInteger calls = new AtomicInteger();
    // Ten permits per millisecond, so permits never run short; the first two calls throw
    // RESOURCE_EXHAUSTED and the third returns page, so the default retries cover at least two
    // failures.
    final String result = call(GoogleApiQuotaConfig.builder().build(),
        Quota.fixedWindow("reads", ChronoUnit.MILLIS, 10),
        () -> {
          if (calls.incrementAndGet() < 3) {
            throw exhausted();
          }
          return "page";
        });
    assertEquals("page", result);
    assertEquals(3, calls.get());
  }

  @Test
  void quotaGivesUpAfterTheLastRetry() {
    final AtomicInteger calls = new AtomicInteger();
    // With two retries the call is made 1 + 2 = 3 times, then GoogleApiException is thrown.
    assertThrows(GoogleApiException.class, () -> call(
        GoogleApiQuotaConfig.builder().maxRetriesQuota(2).build(),
        Quota.fixedWindow("reads", ChronoUnit.MILLIS, 10),
        () -> {
          calls.incrementAndGet();
          throw exhausted();
        }));
    assertEquals(3, calls.get());
  }

  @Test
  void quotaFailsWithoutCallingWhenNoPermitComesInTime() {
    final AtomicInteger calls = new AtomicInteger();
    // Zero permits a day and a zero timeout: consume finds no permit and a whole window to wait,
    // so it gives up at once and the supplier is never called.
    assertThrows(GoogleApiException.class, () -> call(
        GoogleApiQuotaConfig.builder().quotaTimeoutMinutes(0).build(),
        Quota.fixedWindow("reads", ChronoUnit.DAYS, 0),
        calls::incrementAndGet));
    assertEquals(0, calls.get());
  }

  @Test
  void grpcProxyWithoutAPortUsesTheDefaultPortOfItsScheme() throws IOException {
    for (Map.Entry<String, Integer> scheme : Map.of("http", 80, "https", 443).entrySet()) {
      // The provider's channel configurator is applied to a builder that only records the proxy
      // detector, so no channel is opened.
      final DetectorCapture channelBuilder = new DetectorCapture();
      ((InstantiatingGrpcChannelProvider) GoogleCloudHelper.getChannelProvider(
          new ConnectionConfiguration("c",
              Map.of("proxy.scheme", scheme.getKey(), "proxy.hostname", "localhost"))))
          .toBuilder().getChannelConfigurator().apply(channelBuilder);
      // Without proxy.port the detector's proxy address carries 80 for http and 443 for https.
      final HttpConnectProxiedSocketAddress proxied = (HttpConnectProxiedSocketAddress)
          channelBuilder.detector.proxyFor(
              InetSocketAddress.createUnresolved("dataplex.googleapis.com", 443));
      assertEquals(scheme.getValue(), ((InetSocketAddress) proxied.getProxyAddress()).getPort());
    }
  }

  /** Keeps the proxy detector that the channel configurator sets. */
  private static final class DetectorCapture extends ForwardingChannelBuilder2<DetectorCapture> {
    private ProxyDetector detector;

    @Override
    protected ManagedChannelBuilder<?> delegate() {
      return null;
    }

    /**
     * Keeps the detector instead of passing it to a delegate.
     */
    @Override
    public DetectorCapture proxyDetector(ProxyDetector proxyDetector) {
      detector = proxyDetector;
      return this;
    }
  }

  private static <T> T call(GoogleApiQuotaConfig config, Quota quota, Supplier<T> caller) {
    return GoogleApiQuota.callWithQuota(config, LOG, CTX, "test_call", quota, caller);
  }

  /**
   * The retryable flag is false, so the retries seen above come from callWithQuota, not from the
   * flag.
   */
  private static ResourceExhaustedException exhausted() {
    return new ResourceExhaustedException(
        null, GrpcStatusCode.of(Status.Code.RESOURCE_EXHAUSTED), false);
  }
}
