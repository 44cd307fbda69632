/*
 * Wraps one HttpTransport so that every caller of create() shares it, and close() shuts that
 * shared transport down.
 */
package almero.connector.google.cloud.dataplex.util;

import com.google.api.client.http.HttpTransport;
import com.google.auth.http.HttpTransportFactory;

import java.io.Closeable;
import java.io.IOException;

public final class FixedHttpTransportFactory implements HttpTransportFactory, Closeable {
    private final HttpTransport transport;

    public FixedHttpTransportFactory(HttpTransport transport) {
        this.transport = transport;
    }

    @Override
    public HttpTransport create() {
        // Returns the same instance on each call; no new transport is built per request.
        return transport;
    }

    @Override
    public void close() throws IOException {
        transport.shutdown();
    }
}
