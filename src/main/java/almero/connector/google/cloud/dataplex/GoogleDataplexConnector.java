/*
 * Builds a Dataplex connection from a connection configuration: it reads quota settings, checks
 * that location and project are set, opens four Google service clients and wires them into one
 * DataplexClient, which both a LineageRepository and the returned connection use. Each open method
 * resolves credentials through a transport factory that is closed as soon as the credentials
 * exist, then creates its client with the configured channel provider and those fixed credentials.
 * An IOException while opening clients is rethrown unchecked.
 */
package almero.connector.google.cloud.dataplex;

import com.google.api.gax.core.FixedCredentialsProvider;
import com.google.auth.Credentials;
import com.google.cloud.datacatalog.lineage.v1.LineageClient;
import com.google.cloud.datacatalog.lineage.v1.LineageSettings;
import com.google.cloud.dataplex.v1.CatalogServiceClient;
import com.google.cloud.dataplex.v1.CatalogServiceSettings;
import com.google.cloud.dataplex.v1.DataplexServiceClient;
import com.google.cloud.dataplex.v1.DataplexServiceSettings;
import com.google.cloud.dataplex.v1.MetadataServiceClient;
import com.google.cloud.dataplex.v1.MetadataServiceSettings;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.jetbrains.annotations.NotNull;
import org.pf4j.Extension;

import almero.connector.ConnectionConfiguration;
import almero.connector.Connector;
import almero.connector.ConnectorConfigurationException;
import almero.connector.commons.db.DbReferenceFactory;
import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;
import almero.connector.commons.util.StringUtil;
import almero.connector.exception.InvalidConfigurationException;
import almero.connector.google.cloud.dataplex.client.DataplexClient;
import almero.connector.google.cloud.dataplex.repository.LineageRepository;
import almero.connector.google.cloud.dataplex.util.FixedHttpTransportFactory;
import almero.connector.google.cloud.dataplex.util.GoogleApiQuotaConfig;
import almero.connector.google.cloud.dataplex.util.GoogleCloudConfig;
import almero.connector.google.cloud.dataplex.util.GoogleCloudHelper;

/**
 * pf4j discovers this class as an extension, so the plugin loader can instantiate it without a
 * direct reference.
 */
@Extension
public class GoogleDataplexConnector implements Connector {

  /**
   * Returned by getConnectorId and also passed, with the connection name, to the
   * DbReferenceFactory given to the lineage repository.
   */
  private static final String CONNECTOR_ID = "google-dataplex-v2";
  private static final SimpleLogger log = SimpleLogger.of(GoogleDataplexConnector.class);

  @Override
  public String getConnectorId() {
    return CONNECTOR_ID;
  }

  @Override
  public GoogleDataplexConnection newConnection(ConnectionConfiguration connectionConfiguration)
      throws InvalidConfigurationException {

    try {
      String name = connectionConfiguration.getConnectionName();
      TracingContext ctx = TracingContext.newConnector(name);

      // Quota settings are read before validation; they are logged and passed into the
      // DataplexClient.
      final GoogleApiQuotaConfig quotaConfig = GoogleApiQuotaConfig.of(connectionConfiguration);

      final String locationId =
          connectionConfiguration.getString(GoogleDataplexConfiguration.LOCATION_ID);
      final String projectIdList =
          connectionConfiguration.getString(GoogleDataplexConfiguration.PROJECT_ID);

      // Both settings must be non-empty per StringUtil.isEmpty; otherwise no client is opened and
      // the configuration exception propagates, since only IOException is caught below.
      if (StringUtil.isEmpty(locationId) || StringUtil.isEmpty(projectIdList)) {
        throw new ConnectorConfigurationException(
            "location_id and project_id parameters are mandatory");
      }

      final GoogleCloudConfig config =
          GoogleCloudConfig.builder()
              .setProjectIdList(projectIdList)
              .setLocationId(locationId)
              .build();

      log.entry("google_dataplex_new_connector")
          .context(ctx)
          .with("google_config", config.toString())
          .with("max_retries", quotaConfig.getMaxRetriesQuota())
          .with("quota_timeout_in_min", quotaConfig.getQuotaTimeoutMinutes())
          .with("read_per_min", quotaConfig.getReadsPerMinuteQuota())
          .with("search_per_user_per_min", quotaConfig.getSearchesPerMinuteQuota())
          .info();

      // Four separate clients, each with credentials resolved anew from the same configuration;
      // all four go into the one DataplexClient built next.
      final DataplexServiceClient googleDataplexClient = openDataplexClient(connectionConfiguration);
      final CatalogServiceClient catalogClient = openCatalogClient(connectionConfiguration);
      final MetadataServiceClient googleMetadataClient = openMetadataClient(connectionConfiguration);
      final LineageClient googleLineageClient = openLineageClient(connectionConfiguration);

      final DataplexClient dataplexClient =
          new DataplexClient(
              googleDataplexClient,
              catalogClient,
              googleMetadataClient,
              googleLineageClient,
              config.locationId(),
              quotaConfig);

      // The repository gets the same DataplexClient as the connection, so lineage lookups go
      // through the same clients and quota settings.
      final LineageRepository lineageRepository =
          new LineageRepository(
              dataplexClient, new DbReferenceFactory(getConnectorId(), name));

      return new GoogleDataplexConnection(name, config, dataplexClient, lineageRepository);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  /**
   * Credentials are produced inside try-with-resources so the transport factory is closed right
   * after; the client's transport comes from getChannelProvider, and the credentials are fixed for
   * the client's lifetime.
   */
  @NotNull
  static DataplexServiceClient openDataplexClient(ConnectionConfiguration connectionConfiguration)
      throws IOException {
    Credentials credentials;

    try (FixedHttpTransportFactory transportFactory =
        GoogleCloudHelper.createTransportFactory(connectionConfiguration)) {
      credentials =
          GoogleCloudHelper.credentialFromConnectionInfo(connectionConfiguration, transportFactory);
    }

    final DataplexServiceSettings settings =
        DataplexServiceSettings.newBuilder()
            .setTransportChannelProvider(
                GoogleCloudHelper.getChannelProvider(connectionConfiguration))
            .setCredentialsProvider(FixedCredentialsProvider.create(credentials))
            .build();

    return DataplexServiceClient.create(settings);
  }

  /**
   * Same steps as openDataplexClient, producing the catalog service client.
   */
  @NotNull
  static CatalogServiceClient openCatalogClient(ConnectionConfiguration connectionConfiguration)
      throws IOException {
    Credentials credentials;

    try (FixedHttpTransportFactory transportFactory =
        GoogleCloudHelper.createTransportFactory(connectionConfiguration)) {
      credentials =
          GoogleCloudHelper.credentialFromConnectionInfo(connectionConfiguration, transportFactory);
    }

    final CatalogServiceSettings catalogSettings =
        CatalogServiceSettings.newBuilder()
            .setTransportChannelProvider(
                GoogleCloudHelper.getChannelProvider(connectionConfiguration))
            .setCredentialsProvider(FixedCredentialsProvider.create(credentials))
            .build();

    return CatalogServiceClient.create(catalogSettings);
  }

  /**
   * Same steps as openDataplexClient, producing the metadata service client.
   */
  @NotNull
  static MetadataServiceClient openMetadataClient(ConnectionConfiguration connectionConfiguration)
      throws IOException {
    Credentials credentials;
    try (FixedHttpTransportFactory transportFactory =
        GoogleCloudHelper.createTransportFactory(connectionConfiguration)) {
      credentials =
          GoogleCloudHelper.credentialFromConnectionInfo(connectionConfiguration, transportFactory);
    }

    final MetadataServiceSettings metadataSettings =
        MetadataServiceSettings.newBuilder()
            .setTransportChannelProvider(
                GoogleCloudHelper.getChannelProvider(connectionConfiguration))
            .setCredentialsProvider(FixedCredentialsProvider.create(credentials))
            .build();

    return MetadataServiceClient.create(metadataSettings);
  }

  /**
   * Same steps as openDataplexClient, producing the lineage client.
   */
  @NotNull
  static LineageClient openLineageClient(ConnectionConfiguration connectionConfiguration)
      throws IOException {
    Credentials credentials;
    try (FixedHttpTransportFactory transportFactory =
        GoogleCloudHelper.createTransportFactory(connectionConfiguration)) {
      credentials =
          GoogleCloudHelper.credentialFromConnectionInfo(connectionConfiguration, transportFactory);
    }

    final LineageSettings lineageSettings =
        LineageSettings.newBuilder()
            .setTransportChannelProvider(
                GoogleCloudHelper.getChannelProvider(connectionConfiguration))
            .setCredentialsProvider(FixedCredentialsProvider.create(credentials))
            .build();

    return LineageClient.create(lineageSettings);
  }
}
