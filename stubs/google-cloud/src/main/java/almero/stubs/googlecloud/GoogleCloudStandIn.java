// Stand-in for Google Cloud, which cannot be reached here: a gRPC server with TLS that serves the
// Dataplex CatalogService and the Data Lineage service from a JSON data file, and an HTTP CONNECT
// proxy in front of it. Sign-in is not rebuilt: a call must carry a bearer token, which is not
// checked.
package almero.stubs.googlecloud;

import com.google.cloud.datacatalog.lineage.v1.LineageEvent;
import com.google.cloud.datacatalog.lineage.v1.LineageGrpc;
import com.google.cloud.datacatalog.lineage.v1.ListLineageEventsRequest;
import com.google.cloud.datacatalog.lineage.v1.ListLineageEventsResponse;
import com.google.cloud.datacatalog.lineage.v1.ListProcessesRequest;
import com.google.cloud.datacatalog.lineage.v1.ListProcessesResponse;
import com.google.cloud.datacatalog.lineage.v1.ListRunsRequest;
import com.google.cloud.datacatalog.lineage.v1.ListRunsResponse;
import com.google.cloud.datacatalog.lineage.v1.Process;
import com.google.cloud.datacatalog.lineage.v1.Run;
import com.google.cloud.dataplex.v1.CatalogServiceGrpc;
import com.google.cloud.dataplex.v1.Entry;
import com.google.cloud.dataplex.v1.EntryGroup;
import com.google.cloud.dataplex.v1.GetEntryRequest;
import com.google.cloud.dataplex.v1.ListEntriesRequest;
import com.google.cloud.dataplex.v1.ListEntriesResponse;
import com.google.cloud.dataplex.v1.ListEntryGroupsRequest;
import com.google.cloud.dataplex.v1.ListEntryGroupsResponse;
import com.google.protobuf.util.JsonFormat;

import io.grpc.Grpc;
import io.grpc.Metadata;
import io.grpc.Server;
import io.grpc.ServerCall;
import io.grpc.ServerCallHandler;
import io.grpc.ServerInterceptor;
import io.grpc.ServerInterceptors;
import io.grpc.Status;
import io.grpc.TlsServerCredentials;
import io.grpc.stub.StreamObserver;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;

/**
 * The data file is one JSON object with the lists "entryGroups", "entries", "processes", "runs"
 * and "lineageEvents", each item in protobuf's JSON form. An item belongs to the parent that its
 * name starts with. Lists give at most {@code pageCap} items a page.
 */
public final class GoogleCloudStandIn implements Closeable {
  private final ListEntryGroupsResponse.Builder entryGroups = ListEntryGroupsResponse.newBuilder();
  private final ListEntriesResponse.Builder entries = ListEntriesResponse.newBuilder();
  private final ListProcessesResponse.Builder processes = ListProcessesResponse.newBuilder();
  private final ListRunsResponse.Builder runs = ListRunsResponse.newBuilder();
  private final ListLineageEventsResponse.Builder events = ListLineageEventsResponse.newBuilder();
  private final int pageCap;
  private final Server server;
  private final ConnectProxy proxy;

  /**
   * Serves the data file on {@code port} with the key and certificate of a PKCS12 keystore, behind
   * a proxy on {@code proxyPort} that asks for {@code user} and {@code password} unless they are
   * null. Port 0 takes a free port.
   */
  public GoogleCloudStandIn(Path data, Path keystore, String storePassword, int port, int proxyPort,
      int pageCap, String user, String password) throws IOException, GeneralSecurityException {
    final String json = Files.readString(data);
    final JsonFormat.Parser parser = JsonFormat.parser().ignoringUnknownFields();
    parser.merge(json, entryGroups);
    parser.merge(json, entries);
    parser.merge(json, processes);
    parser.merge(json, runs);
    parser.merge(json, events);
    this.pageCap = pageCap;

    final KeyStore keys = KeyStore.getInstance("PKCS12");
    try (InputStream in = Files.newInputStream(keystore)) {
      keys.load(in, storePassword.toCharArray());
    }
    final KeyManagerFactory keyManagers =
        KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    keyManagers.init(keys, storePassword.toCharArray());
    server = Grpc.newServerBuilderForPort(port,
            TlsServerCredentials.newBuilder().keyManager(keyManagers.getKeyManagers()).build())
        .addService(ServerInterceptors.intercept(new Catalog(), new BearerTokenRequired()))
        .addService(ServerInterceptors.intercept(new Lineage(), new BearerTokenRequired()))
        .build()
        .start();
    proxy = new ConnectProxy(proxyPort, server.getPort(), user, password);
  }

  public int proxyPort() {
    return proxy.port();
  }

  @Override
  public void close() {
    proxy.close();
    server.shutdownNow();
  }

  /** Arguments: DATA KEYSTORE STORE_PASSWORD PORT PROXY_PORT PAGE_CAP [USER PASSWORD]. */
  public static void main(String[] args) throws Exception {
    final GoogleCloudStandIn standIn = new GoogleCloudStandIn(Path.of(args[0]), Path.of(args[1]),
        args[2], Integer.parseInt(args[3]), Integer.parseInt(args[4]), Integer.parseInt(args[5]),
        args.length > 7 ? args[6] : null, args.length > 7 ? args[7] : null);
    System.out.println("Google Cloud stand-in: proxy on port " + standIn.proxyPort());
    standIn.server.awaitTermination();
  }

  /** Answers one page of the items under {@code parent}: the page, and the next page's token. */
  private <T> void page(List<T> items, Function<T, String> name, String parent, String collection,
      int pageSize, String pageToken, BiConsumer<List<T>, String> answer) {
    final List<T> children = items.stream()
        .filter(item -> name.apply(item).startsWith(parent + "/" + collection + "/"))
        .collect(Collectors.toList());
    // The page token is the plain decimal index of the next item among the parent's children,
    // whereas Google Cloud gives opaque tokens that clients are not meant to read.
    final int from = pageToken.isEmpty() ? 0 : Integer.parseInt(pageToken);
    final int to = Math.min(from + (pageSize > 0 ? Math.min(pageSize, pageCap) : pageCap),
        children.size());
    answer.accept(children.subList(from, to), to < children.size() ? String.valueOf(to) : "");
  }

  private static <T> void reply(StreamObserver<T> observer, T response) {
    observer.onNext(response);
    observer.onCompleted();
  }

  /**
   * Methods not overridden here, such as the create, update and delete calls, answer UNIMPLEMENTED
   * through the generated base class, where Dataplex serves them.
   */
  private final class Catalog extends CatalogServiceGrpc.CatalogServiceImplBase {
    @Override
    public void listEntryGroups(
        ListEntryGroupsRequest request, StreamObserver<ListEntryGroupsResponse> observer) {
      // The request's filter and orderBy are ignored here, unlike Dataplex, which applies them.
      page(entryGroups.getEntryGroupsList(), EntryGroup::getName, request.getParent(),
          "entryGroups", request.getPageSize(), request.getPageToken(), (page, next) -> reply(
              observer, ListEntryGroupsResponse.newBuilder()
                  .addAllEntryGroups(page).setNextPageToken(next).build()));
    }

    @Override
    public void listEntries(
        ListEntriesRequest request, StreamObserver<ListEntriesResponse> observer) {
      // The request's filter is ignored here, unlike Dataplex, which applies it.
      page(entries.getEntriesList(), Entry::getName, request.getParent(), "entries",
          request.getPageSize(), request.getPageToken(), (page, next) -> reply(
              observer, ListEntriesResponse.newBuilder()
                  .addAllEntries(page).setNextPageToken(next).build()));
    }

    @Override
    public void getEntry(GetEntryRequest request, StreamObserver<Entry> observer) {
      // The request's view, aspect types and paths are ignored, so the entry comes back whole as
      // stored in the data file, where Dataplex narrows its aspects to what they ask for.
      entries.getEntriesList().stream()
          .filter(entry -> entry.getName().equals(request.getName()))
          .findFirst()
          .ifPresentOrElse(entry -> reply(observer, entry), () -> observer.onError(
              Status.NOT_FOUND.withDescription(request.getName()).asRuntimeException()));
    }
  }

  /**
   * Only listing is served. Other Data Lineage calls, such as getProcess or searchLinks, answer
   * UNIMPLEMENTED through the generated base class.
   */
  private final class Lineage extends LineageGrpc.LineageImplBase {
    @Override
    public void listProcesses(
        ListProcessesRequest request, StreamObserver<ListProcessesResponse> observer) {
      page(processes.getProcessesList(), Process::getName, request.getParent(), "processes",
          request.getPageSize(), request.getPageToken(), (page, next) -> reply(
              observer, ListProcessesResponse.newBuilder()
                  .addAllProcesses(page).setNextPageToken(next).build()));
    }

    @Override
    public void listRuns(ListRunsRequest request, StreamObserver<ListRunsResponse> observer) {
      page(runs.getRunsList(), Run::getName, request.getParent(), "runs",
          request.getPageSize(), request.getPageToken(), (page, next) -> reply(
              observer, ListRunsResponse.newBuilder()
                  .addAllRuns(page).setNextPageToken(next).build()));
    }

    @Override
    public void listLineageEvents(
        ListLineageEventsRequest request, StreamObserver<ListLineageEventsResponse> observer) {
      page(events.getLineageEventsList(), LineageEvent::getName, request.getParent(),
          "lineageEvents", request.getPageSize(), request.getPageToken(), (page, next) -> reply(
              observer, ListLineageEventsResponse.newBuilder()
                  .addAllLineageEvents(page).setNextPageToken(next).build()));
    }
  }

  /** Refuses a call without a bearer token with UNAUTHENTICATED; the token itself is not checked. */
  private static final class BearerTokenRequired implements ServerInterceptor {
    private static final Metadata.Key<String> AUTHORIZATION =
        Metadata.Key.of("authorization", Metadata.ASCII_STRING_MARSHALLER);

    @Override
    public <Q, A> ServerCall.Listener<Q> interceptCall(
        ServerCall<Q, A> call, Metadata headers, ServerCallHandler<Q, A> next) {
      final String authorization = headers.get(AUTHORIZATION);
      if (authorization == null || !authorization.startsWith("Bearer ")) {
        call.close(Status.UNAUTHENTICATED.withDescription("no bearer token"), new Metadata());
        return new ServerCall.Listener<>() {};
      }
      return next.startCall(call, headers);
    }
  }
}
