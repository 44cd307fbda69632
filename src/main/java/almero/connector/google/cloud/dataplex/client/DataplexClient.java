package almero.connector.google.cloud.dataplex.client;

import com.google.cloud.datacatalog.lineage.v1.LineageClient;
import com.google.cloud.datacatalog.lineage.v1.ListLineageEventsRequest;
import com.google.cloud.datacatalog.lineage.v1.ListLineageEventsResponse;
import com.google.cloud.datacatalog.lineage.v1.ListProcessesRequest;
import com.google.cloud.datacatalog.lineage.v1.ListProcessesResponse;
import com.google.cloud.datacatalog.lineage.v1.ListRunsRequest;
import com.google.cloud.datacatalog.lineage.v1.ListRunsResponse;
import com.google.cloud.dataplex.v1.CatalogServiceClient;
import com.google.cloud.dataplex.v1.DataplexServiceClient;
import com.google.cloud.dataplex.v1.Entry;
import com.google.cloud.dataplex.v1.EntryGroup;
import com.google.cloud.dataplex.v1.EntryView;
import com.google.cloud.dataplex.v1.GetEntryRequest;
import com.google.cloud.dataplex.v1.ListEntriesRequest;
import com.google.cloud.dataplex.v1.ListEntryGroupsRequest;
import com.google.cloud.dataplex.v1.MetadataServiceClient;

import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import almero.connector.commons.api.quota.Quota;
import almero.connector.commons.collection.Page;
import almero.connector.commons.collection.PaginatedIterable;
import almero.connector.commons.collection.Token;
import almero.connector.commons.log.SimpleLogger;
import almero.connector.commons.log.TracingContext;
import almero.connector.google.cloud.dataplex.client.model.ItemRef;
import almero.connector.google.cloud.dataplex.util.GoogleApiQuota;
import almero.connector.google.cloud.dataplex.util.GoogleApiQuotaConfig;
import almero.connector.google.cloud.dataplex.util.GoogleDataplexLog;

/**
 * {@code DataplexClient} calls the google dataplex client libraries to query google dataplex
 * metadata.
 *
 * <p>All the requests are wrapped to ensure that the quota is not exceeded. Please refer to {@link
 * GoogleApiQuota} for more information
 */
public class DataplexClient implements AutoCloseable {

  private static final SimpleLogger log = SimpleLogger.of(DataplexClient.class);

  private final GoogleApiQuotaConfig config;
  private final DataplexServiceClient dataplexClient;
  private final CatalogServiceClient catalogClient;
  private final MetadataServiceClient metadataClient;
  private final LineageClient lineageClient;
  /**
   * Used only by getEntry to build the full entry name; the list methods take their location as a
   * parameter.
   */
  private final String location;
  /**
   * A single fixed-window quota shared by every read call on this client, so the listing methods
   * and getEntry draw from the same per-minute budget.
   */
  private final Quota readPerMinute;

  public DataplexClient(
      DataplexServiceClient dataplexClient,
      CatalogServiceClient catalogClient,
      MetadataServiceClient metadataClient,
      LineageClient lineageClient,
      String location,
      GoogleApiQuotaConfig config) {
    this.dataplexClient = dataplexClient;
    this.catalogClient = catalogClient;
    this.metadataClient = metadataClient;
    this.lineageClient = lineageClient;
    this.location = location;
    this.config = config;
    // Quota for the reading operations
    this.readPerMinute =
        Quota.fixedWindow(
            "Read requests per minute per user", ChronoUnit.MINUTES, config.getReadsPerMinuteQuota());
  }

  /**
   * This method returns all the entry group for a specific project and a specific location
   *
   * @param projectId the project id
   * @param location the location
   * @return the entry groups
   */
  public PaginatedIterable<String, EntryGroup> listEntryGroups(
      TracingContext ctx, String projectId, String location) {

    // Built once; later pages copy it, so parent and page size stay the same on every page
    // request.
    final ListEntryGroupsRequest request =
        ListEntryGroupsRequest.newBuilder()
            .setParent("projects/" + projectId + "/locations/" + location)
            .setPageSize(config.getPageSize())
            .build();

    return PaginatedIterable.of(
        pageToken -> {
          // The first token reuses the base request. Later tokens copy it and set only the page
          // token the previous page returned.
          final ListEntryGroupsRequest pageRequest =
              pageToken.isFirst()
                  ? request
                  : ListEntryGroupsRequest.newBuilder(request)
                      .setPageToken(pageToken.getValue())
                      .build();

          // getPage() fetches just the current page instead of letting the library auto-paginate.
          // This way each page request passes through the quota and counts as one read.
          final CatalogServiceClient.ListEntryGroupsPage pageResult =
              GoogleApiQuota.callWithQuota(
                  config,
                  log,
                  ctx,
                  "google_dataplex_list_entry_groups",
                  readPerMinute,
                  () -> catalogClient.listEntryGroups(pageRequest).getPage());

          final List<EntryGroup> page = new ArrayList<>();
          for (EntryGroup entryGroup : pageResult.getValues()) {
            page.add(entryGroup);
          }

          // A page with no next token ends the iteration. Otherwise the returned token feeds the
          // next call of this lambda.
          return pageResult.hasNextPage()
              ? Page.of(page, Token.next(pageResult.getNextPageToken()))
              : Page.last(page);
        });
  }

  /**
   * This method returns all the Entry for a specific Entry Group.
   *
   * @param entryGroupName the full resource name of the entry group
   * @return the entries
   */
  public PaginatedIterable<String, Entry> listEntries(TracingContext ctx, String entryGroupName) {
    final ListEntriesRequest request =
        ListEntriesRequest.newBuilder()
            .setParent(entryGroupName)
            .setPageSize(config.getPageSize())
            .build();

    return PaginatedIterable.of(
        pageToken -> {
          final ListEntriesRequest pageRequest =
              pageToken.isFirst()
                  ? request
                  : ListEntriesRequest.newBuilder(request)
                      .setPageToken(pageToken.getValue())
                      .build();

          final CatalogServiceClient.ListEntriesPage pageResult =
              GoogleApiQuota.callWithQuota(
                  config,
                  log,
                  ctx,
                  "google_dataplex_list_entries",
                  readPerMinute,
                  () -> catalogClient.listEntries(pageRequest).getPage());

          final List<Entry> page = new ArrayList<>();
          for (Entry entry : pageResult.getValues()) {
            page.add(entry);
          }

          return pageResult.hasNextPage()
              ? Page.of(page, Token.next(pageResult.getNextPageToken()))
              : Page.last(page);
        });
  }

  /**
   * This method return a specific entry and the related metadata for a specified {@link ItemRef}
   *
   * @param itemRef describing the resource we are requesting
   * @return the entry corresponding to the itemRef
   */
  public Optional<Entry> getEntry(TracingContext ctx, ItemRef itemRef) {
    // EntryView.ALL asks for the entry with all its metadata. The name is resolved with the
    // client-wide location, not one passed per call.
    GetEntryRequest request =
        GetEntryRequest.newBuilder()
            .setView(EntryView.ALL)
            .setName(itemRef.toFullEntryName(location))
            .build();

    // Any failure, including a missing entry, is logged and returned as an empty Optional, so
    // callers never see an exception from this method.
    try {
      Entry entry =
          GoogleApiQuota.callWithQuota(
              config,
              log,
              ctx,
              "google_dataplex_get_entry",
              readPerMinute,
              () -> catalogClient.getEntry(request));

      log.entry("google_dataplex_retrieve_entry_success")
          .context(ctx)
          .more(GoogleDataplexLog.logItemRef(itemRef))
          .more(GoogleDataplexLog.logEntry(entry))
          .debug();

      return Optional.of(entry);
    } catch (Exception e) {
      log.entry("google_dataplex_retrieve_entry_failure")
          .context(ctx)
          .with("item_ref", itemRef)
          .error(e);
    }
    return Optional.empty();
  }

  /**
   * This method return all processes that have been registered in the Dataplex Lineage backend
   *
   * @param projectId Google Project Id
   * @param locationId Location where the process have been executed
   * @return {@link PaginatedIterable} that will iterate through the Processes
   */
  public PaginatedIterable<String, ListProcessesResponse> getProcesses(
      TracingContext ctx, String projectId, String locationId) {
    // No page size is set, so the server default applies, unlike the catalog listings that use
    // config.getPageSize().
    ListProcessesRequest request =
        ListProcessesRequest.newBuilder()
            .setParent("projects/" + projectId + "/locations/" + locationId)
            .build();

    return PaginatedIterable.of(
        pageToken -> {
          final ListProcessesRequest pageRequest =
              pageToken.isFirst()
                  ? request
                  : ListProcessesRequest.newBuilder(request)
                      .setPageToken(pageToken.getValue())
                      .build();

          final LineageClient.ListProcessesPage pageResult =
              GoogleApiQuota.callWithQuota(
                  config,
                  log,
                  ctx,
                  "google_dataplex_list_processes",
                  readPerMinute,
                  () -> lineageClient.listProcesses(pageRequest).getPage());

          // Each page holds exactly one element: the raw response for that page. Callers must
          // unpack the processes from it.
          final List<ListProcessesResponse> page = new ArrayList<>();
          page.add(pageResult.getResponse());

          return pageResult.hasNextPage()
              ? Page.of(page, Token.next(pageResult.getNextPageToken()))
              : Page.last(page);
        });
  }

  /**
   * This method return all runs that have been registered for a given Dataplex Lineage process.
   * Runs are the link between a process and lineage events
   *
   * @param processId the Google process identifier
   * @return {@link PaginatedIterable} that will iterate through the Runs
   */
  public PaginatedIterable<String, ListRunsResponse> getProcessRuns(
      TracingContext ctx, String processId) {
    // processId is used directly as the parent, so it must be the full resource name of the
    // process.
    ListRunsRequest request = ListRunsRequest.newBuilder().setParent(processId).build();

    return PaginatedIterable.of(
        pageToken -> {
          final ListRunsRequest pageRequest =
              pageToken.isFirst()
                  ? request
                  : ListRunsRequest.newBuilder(request).setPageToken(pageToken.getValue()).build();

          final var pageResult =
              GoogleApiQuota.callWithQuota(
                  config,
                  log,
                  ctx,
                  "google_dataplex_list_process_runs",
                  readPerMinute,
                  () -> lineageClient.listRuns(pageRequest).getPage());

          final List<ListRunsResponse> page = new ArrayList<>();
          // Exactly one raw response per page. The runs themselves are read from it by the caller.
          page.add(pageResult.getResponse());

          return pageResult.hasNextPage()
              ? Page.of(page, Token.next(pageResult.getNextPageToken()))
              : Page.last(page);
        });
  }

  /**
   * This method return all lineage events that have been registered against a particular Dataplex
   * Lineage run
   *
   * @param runId the dataplex process run (parent)
   * @return {@link PaginatedIterable} to walk through the different Lineage Events
   */
  public PaginatedIterable<String, ListLineageEventsResponse> getProcessRunLineageEvent(
      TracingContext ctx, String runId) {
    // runId is used directly as the parent and must be the full resource name of the run.
    ListLineageEventsRequest request =
        ListLineageEventsRequest.newBuilder().setParent(runId).build();

    return PaginatedIterable.of(
        pageToken -> {
          final ListLineageEventsRequest pageRequest =
              pageToken.isFirst()
                  ? request
                  : ListLineageEventsRequest.newBuilder(request)
                      .setPageToken(pageToken.getValue())
                      .build();
          final var pageResult =
              GoogleApiQuota.callWithQuota(
                  config,
                  log,
                  ctx,
                  "google_dataplex_list_process_run_lineage_events",
                  readPerMinute,
                  () -> lineageClient.listLineageEvents(pageRequest).getPage());

          final List<ListLineageEventsResponse> page = new ArrayList<>();
          // Exactly one raw response per page. The lineage events are read from it by the caller.
          page.add(pageResult.getResponse());

          return pageResult.hasNextPage()
              ? Page.of(page, Token.next(pageResult.getNextPageToken()))
              : Page.last(page);
        });
  }

  @Override
  public void close() {
    // Clients are shut down in this order. An exception from one skips the rest and is only
    // logged, so close() never throws. shutdown() starts termination without waiting for it.
    try {
      dataplexClient.shutdown();
      catalogClient.shutdown();
      metadataClient.shutdown();
      lineageClient.shutdown();
    } catch (Exception e) {
      log.entry("google_dataplex_client_close_failed").error(e);
    }
  }
}
