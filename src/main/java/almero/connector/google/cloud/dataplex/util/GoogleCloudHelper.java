/*
 * Builds the Google client plumbing for one connection configuration: service-account credentials
 * from a JSON key, an Apache-based HTTP transport and a gRPC channel provider, each routed through
 * an optional proxy read from the proxy.* options. The HTTP path and the gRPC path read the same
 * proxy options separately, so both must change together.
 */
package almero.connector.google.cloud.dataplex.util;

import com.google.api.client.http.apache.v2.ApacheHttpTransport;
import com.google.api.gax.grpc.InstantiatingGrpcChannelProvider;
import com.google.api.gax.rpc.TransportChannelProvider;
import com.google.auth.Credentials;
import com.google.auth.http.HttpTransportFactory;
import com.google.auth.oauth2.ServiceAccountCredentials;
import com.google.cloud.datacatalog.v1.stub.DataCatalogStubSettings;

import io.grpc.HttpConnectProxiedSocketAddress;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import almero.connector.ConnectionConfiguration;
import almero.connector.exception.InvalidConfigurationException;
import almero.connector.google.cloud.dataplex.GoogleDataplexConfiguration;

public class GoogleCloudHelper {

    /**
     * The JSON key option holds either a file: URL, which is opened as a stream, or the key text
     * itself, which is read as UTF-8 bytes.
     */
    private static InputStream jsonKeyInputStream(ConnectionConfiguration connectionConfiguration) {
        String jsonKey = connectionConfiguration.getString(GoogleDataplexConfiguration.JSON_KEY);
        // Only the exact lowercase prefix file: marks a location; any other value, including a
        // bare path, is taken as literal key JSON.
        if (jsonKey.startsWith("file:")) {
            try {
                return new URL(jsonKey).openStream();
            } catch (IOException e) {
                throw new InvalidConfigurationException("Invalid file: " + jsonKey, e);
            }
        } else {
            return new ByteArrayInputStream(jsonKey.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Parses service-account credentials from the key stream; the transport factory is what the
     * credentials use to fetch access tokens, so passing the proxied factory sends token requests
     * through the proxy too.
     */
    public static Credentials credentialFromConnectionInfo(@NotNull ConnectionConfiguration connectionConfiguration, @NotNull HttpTransportFactory transportFactory) {
        // Try-with-resources closes the key stream, whether it comes from a file or from memory,
        // whether parsing succeeds or fails.
        try (InputStream stream = jsonKeyInputStream(connectionConfiguration)) {
            return ServiceAccountCredentials.fromStream(stream, transportFactory);
        } catch (IOException e) {
            throw new InvalidConfigurationException("Error loading JsonKey", e);
        }
    }

    public static FixedHttpTransportFactory createTransportFactory(ConnectionConfiguration connectionConfiguration) {
        return new FixedHttpTransportFactory(new ApacheHttpTransport(createHttpClient(connectionConfiguration)));
    }

    private static CloseableHttpClient createHttpClient(ConnectionConfiguration connectionConfiguration) {
        // The proxy may be null; the builder then uses no proxy, and proxyCredentials also returns
        // null, so no credentials provider is set.
        HttpHost proxy = proxy(connectionConfiguration);
        CredentialsProvider credentialProvider = proxyCredentials(connectionConfiguration, proxy);
        return HttpClientBuilder.create()
                .setProxy(proxy)
                .setDefaultCredentialsProvider(credentialProvider).build();
    }

    @Nullable
    private static HttpHost proxy(ConnectionConfiguration connectionConfiguration) {
        // A proxy is built only when both scheme and hostname are set; a port alone, or a hostname
        // without a scheme, leaves the client direct.
        Optional<String> scheme = connectionConfiguration.getStringOptional("proxy.scheme");
        Optional<String> hostName = connectionConfiguration.getStringOptional("proxy.hostname");
        if (scheme.isPresent() && hostName.isPresent()) {
            // A missing port becomes -1, which HttpClient resolves to the default port of the
            // scheme, for example 443 for https.
            final int port = connectionConfiguration.getLongOptional("proxy.port").map(Long::intValue).orElse(-1);
            return new HttpHost(hostName.get(), port, scheme.get());
        }
        return null;
    }

    /**
     * Starts from the default Data Catalog gRPC transport settings and changes them only when both
     * proxy.scheme and proxy.hostname are present; otherwise the builder is returned as it was.
     */
    public static TransportChannelProvider getChannelProvider(@NotNull ConnectionConfiguration connectionConfiguration) {
        InstantiatingGrpcChannelProvider.Builder builder = DataCatalogStubSettings.defaultGrpcTransportProviderBuilder();
        Optional<String> scheme = connectionConfiguration.getStringOptional("proxy.scheme");
        Optional<String> hostName = connectionConfiguration.getStringOptional("proxy.hostname");
        // InetSocketAddress only takes ports 0 to 65535, so a missing proxy.port becomes the
        // default port of the scheme, as on the HTTP path: 443 for https, else 80.
        final int port = connectionConfiguration.getLongOptional("proxy.port").map(Long::intValue)
                .orElse(scheme.filter("https"::equalsIgnoreCase).isPresent() ? 443 : 80);
        if (scheme.isPresent() && hostName.isPresent()) {
            // Route gRPC connections through the configured HTTP CONNECT proxy
            builder.setChannelConfigurator(channelBuilder -> channelBuilder.proxyDetector(socketAddress -> {
                // The detector answers for each target it is asked about, building a fresh proxied
                // address from the hostname and port captured above.
                HttpConnectProxiedSocketAddress.Builder proxyBuilder = HttpConnectProxiedSocketAddress.newBuilder()
                        .setProxyAddress(new InetSocketAddress(hostName.get(), port))
                        .setTargetAddress((InetSocketAddress) socketAddress);

                // Proxy credentials are read from the configuration each time a connection is
                // resolved, and they are set only when both username and password exist.
                Optional<String> userName = connectionConfiguration.getStringOptional("proxy.username");
                Optional<String> password = connectionConfiguration.getStringOptional("proxy.password");
                if (userName.isPresent() && password.isPresent()) {
                    proxyBuilder.setUsername(userName.get())
                            .setPassword(password.get());
                }
                return proxyBuilder.build();
            }));
        }
        return builder.build();
    }

    /**
     * Returns Apache credentials scoped to the host and port of the proxy, or null when there is
     * no proxy or when either the username or the password is missing.
     */
    @Nullable
    private static CredentialsProvider proxyCredentials(@NotNull ConnectionConfiguration connectionConfiguration, @Nullable HttpHost proxy) {
        if (proxy == null) {
            return null;
        }
        Optional<String> userName = connectionConfiguration.getStringOptional("proxy.username");
        Optional<String> password = connectionConfiguration.getStringOptional("proxy.password");
        if (userName.isPresent() && password.isPresent()) {
            CredentialsProvider cp = new BasicCredentialsProvider();
            // AuthScope takes the HttpHost port, which is -1 when proxy.port is unset; in Apache
            // HttpClient, -1 in an AuthScope matches any port.
            cp.setCredentials(
                    new AuthScope(proxy.getHostName(), proxy.getPort()),
                    new UsernamePasswordCredentials(userName.get(), password.get()));
            return cp;
        }
        return null;
    }

}
