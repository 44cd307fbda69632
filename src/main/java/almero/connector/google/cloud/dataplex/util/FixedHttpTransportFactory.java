package almero.connector.google.cloud.dataplex.util;

import com.google.api.client.http.HttpTransport;
import com.google.auth.http.HttpTransportFactory;

import java.io.Closeable;
import java.io.IOException;

/**
 * Every create() call returns the same transport, and close() shuts it down for everyone who got
 * it from this factory.
 */
public final class FixedHttpTransportFactory implements HttpTransportFactory, Closeable {
    private final HttpTransport create;

    public FixedHttpTransportFactory(HttpTransport create) {
        this.create = create;
    }

    @Override
    public HttpTransport create() {
        return create;
    }

    @Override
    public void close() throws IOException {
        create.shutdown();
    }
}
