package com.ixsadex.connectors.slack;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingRule;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.common.models.Checkpoint;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.slack.SlackApiException;
import com.ixsadex.stubs.SlackApiServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Drives the connector as the host does, against the Slack Web API stand-in serving
 * stubs/workspace.json on a free localhost port.
 */
public class SlackConnectorTest {

  private static final String BATCH = "batch-7";
  private static final String CLOSED_API = "http://localhost:1/api/";

  private static HttpServer server;
  private static List<PipelineDocument> fullCrawl;

  @BeforeClass
  public static void startSlack() throws Exception {
    server = SlackApiServer.start(new File("stubs/workspace.json"), 0);
    fullCrawl = new ArrayList<>();
    JobStatus status = crawl(ds("private_groups", true, "im_messages", true, "profiles", true), fullCrawl);
    assertEquals(JobStatus.State.FINISHED, status.getState());
  }

  @AfterClass
  public static void stopSlack() {
    server.stop(0);
  }

  @Test
  public void schemaComesFromTheAnnotations() {
    ObjectType schema = new SlackType().getSchema();
    assertEquals("Social", schema.properties.get("category").defaultValue);
    ObjectType props = schema.properties.get("properties");
    assertEquals(Collections.singletonList("token"), props.required);
    ObjectType token = props.properties.get("token");
    assertEquals(Integer.valueOf(1), token.minLength);
    assertEquals(Collections.singletonList("secret"), token.hints);
    assertEquals(true, props.properties.get("public_channels").defaultValue);
    assertEquals(1000L, props.properties.get("throttle_interval").defaultValue);
    assertEquals(13, ((FieldMappingConfig) props.properties.get("initial_mapping").defaultValue).rules.size());
    assertEquals(Arrays.asList("Field Mapping", "Limit Documents", "Crawl Performance", "Security Trimming"),
        new ArrayList<>(props.propertyGroups.keySet()));
  }

  @Test
  public void defaultFieldMappingMovesRawFields() {
    FieldMappingConfig mapping = new SlackType().getInitialFieldMapping();
    assertEquals("Slack", mapping.name);
    FieldMappingRule ts = mapping.rules.get(10);
    assertEquals("ts -> timestamp_tdt MOVE", ts.source + " -> " + ts.target + " " + ts.operation);
  }

  @Test
  public void validateChecksTheTokenAndReachability() {
    SlackType type = new SlackType();
    assertTrue(type.validate(ds()).isEmpty());

    List<ValidationError> unreachable = type.validate(ds("api_url", CLOSED_API));
    assertEquals("token value.not.allowed", describe(unreachable));
    assertTrue(unreachable.get(0).getCause() instanceof SlackApiException);

    assertEquals("token value.not.allowed", describe(type.validate(ds("token", "xoxp-wrong"))));
    assertEquals("token value.required", describe(type.validate(ds("token", null))));
    assertEquals("token value.too.short", describe(type.validate(ds("token", ""))));
    // No reachability call: the closed port would report the token.
    assertTrue(type.validate(ds("api_url", CLOSED_API, "verify_access", false)).isEmpty());
  }

  @Test
  public void crawlIndexesEveryKindWithItsAcl() {
    assertEquals(Arrays.asList("PUBLIC"), field(message("random", "Hello from a guest"), "_lw_acl_ss"));
    assertEquals(Arrays.asList("U01ALICE", "U02BOB"), field(message("secret-plans", "The plan stays between us"), "_lw_acl_ss"));
    PipelineDocument im = docs("_lw_type_s", "message").stream().filter(d -> field(d, "type").contains("im")).findFirst().get();
    assertEquals(Arrays.asList("U01ALICE", "U02BOB"), field(im, "_lw_acl_ss"));
    assertEquals(Arrays.asList("bob"), field(im, "im_user"));
    assertEquals(6, docs("_lw_type_s", "message").size());
    List<PipelineDocument> profiles = docs("_lw_type_s", "profile");
    assertEquals(Arrays.asList("U01ALICE", "U02BOB", "U03GINA", "U04SAM"), ids(profiles));
    assertEquals(Arrays.asList("PUBLIC"), field(profiles.get(0), "_lw_acl_ss"));
    assertEquals(Arrays.asList("alice@acme.example"), field(profiles.get(0), "email"));
  }

  @Test
  public void stopDuringACrawlEndsItStopped() throws Exception {
    List<PipelineDocument> docs = Collections.synchronizedList(new ArrayList<>());
    CountDownLatch firstMessage = new CountDownLatch(1);
    ConnectorJob job = new ConnectorJob(ds("politeness", true, "throttle_interval", 300, "private_groups", true,
        "im_messages", true), BATCH, doc -> {
          docs.add(doc);
          if (doc.getId() != null) {
            firstMessage.countDown();
          }
        });
    SlackFetcher fetcher = new SlackFetcher();
    fetcher.init(job);
    Thread crawl = new Thread(() -> {
      try {
        fetcher.start(new Checkpoint());
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    crawl.start();
    assertTrue(firstMessage.await(20, TimeUnit.SECONDS));
    fetcher.stop();
    crawl.join(30000);
    assertEquals(JobStatus.State.STOPPED, job.getJobStatus().getState());
    assertTrue(ids(docs).size() < 6);
  }

  @Test
  public void securityFilterFollowsTheUserBehindTheEmail() throws Exception {
    SlackConnector connector = new SlackConnector();
    DataSource ds = ds();
    assertEquals("{!terms f=_lw_acl_ss}U02BOB,PUBLIC", filter(connector, ds, "bob@acme.EXAMPLE"));
    assertEquals("{!terms f=_lw_acl_ss}U03GINA", filter(connector, ds, "gina@partner.example"));
    assertEquals("-*:*", filter(connector, ds, "dave@acme.example"));
    assertEquals("-*:*", filter(connector, ds, "nobody@acme.example"));
    assertEquals("-*:*", filter(connector, ds, null));
  }

  @Test
  public void securityFilterCacheKeepsEachUsersFilterUnlessTurnedOff() throws Exception {
    SlackConnector connector = new SlackConnector();
    DataSource cached = ds();
    assertSame(connector.buildSecurityFilter(cached, new Subject("bob@acme.example")),
        connector.buildSecurityFilter(cached, new Subject("bob@acme.example")));
    DataSource uncached = ds("securityFilterCache", false);
    assertNotSame(connector.buildSecurityFilter(uncached, new Subject("bob@acme.example")),
        connector.buildSecurityFilter(uncached, new Subject("bob@acme.example")));
  }

  @Test
  public void channelFiltersKeepOnlyMatchingChannelsAndGroups() throws Exception {
    List<PipelineDocument> docs = new ArrayList<>();
    crawl(ds("private_groups", true, "channel_filters", Arrays.asList("rand.*")), docs);
    assertEquals(Arrays.asList("random"), docs.stream().filter(d -> d.getId() != null)
        .map(d -> field(d, "channel").get(0)).collect(Collectors.toList()));
  }

  @Test
  public void profileSettingsChooseDeletedAndGuestProfiles() throws Exception {
    List<PipelineDocument> docs = new ArrayList<>();
    crawl(ds("public_channels", false, "profiles", true, "deletedProfiles", true, "guestProfiles", false), docs);
    assertEquals(Arrays.asList("U01ALICE", "U02BOB", "U05DAVE"), ids(docs));
  }

  @Test
  public void joinsAndHiddenMessagesAreSkippedAndHistoryIsReadPageByPage() {
    // general holds five messages, two a page: a join, a hidden one and three to index.
    List<PipelineDocument> general = docs("channel", "general");
    assertEquals(3, general.size());
    assertTrue(general.stream().noneMatch(d -> d.getFields().containsKey("subtype")
        && !field(d, "subtype").contains("bot_message")));
  }

  @Test
  public void textResolvesMentionsAndMarksBroadcasts() {
    PipelineDocument welcome = message("general", "Welcome @alice: !");
    assertEquals(Arrays.asList(Arrays.asList("Alice Archer")), field(welcome, "user_mentions"));
    assertEquals(Arrays.asList(false), field(welcome, "broadcast"));
    assertEquals(Arrays.asList(true), field(message("general", "<!channel> release at five"), "broadcast"));
  }

  @Test
  public void tsBecomesADateInMilliseconds() {
    assertEquals(Arrays.asList(new Date(1503435956000L)), field(message("general", "Welcome @alice: !"), "ts"));
  }

  @Test
  public void botMessageWithoutTextTakesItsAttachmentsFallback() {
    PipelineDocument bot = message("general", "Deploy 42 succeeded");
    assertEquals(Arrays.asList("B01DEPLOY"), field(bot, "user"));
  }

  @Test
  public void staleProfilesAreDeletedByQueryWithTheBatchId() {
    PipelineDocument delete = fullCrawl.stream().filter(d -> d.getId() == null).findFirst().get();
    assertEquals("+(_lw_type_s:profile AND _lw_data_source_s:test-ds) -_lw_batch_id_s:" + BATCH, delete.getDeleteByQuery());
  }

  @Test
  public void crawlRecordsWhatSlackCannotAnswer() throws Exception {
    JobStatus status = crawl(ds("api_url", CLOSED_API), new ArrayList<>());
    assertTrue(status.getFailure() instanceof SlackApiException);
    assertEquals(JobStatus.State.FINISHED, status.getState());

    // The token may not read private channels: their history is refused, the rest is indexed.
    File noGroups = File.createTempFile("workspace", ".json");
    noGroups.deleteOnExit();
    Files.write(noGroups.toPath(), new String(Files.readAllBytes(Paths.get("stubs/workspace.json")), "UTF-8")
        .replace("\"groups:history\", ", "").getBytes("UTF-8"));
    HttpServer refusing = SlackApiServer.start(noGroups, 0);
    try {
      List<PipelineDocument> docs = new ArrayList<>();
      status = crawl(ds("api_url", "http://localhost:" + refusing.getAddress().getPort() + "/api/", "private_groups", true), docs);
      assertTrue(status.getFailure().getMessage().endsWith("missing_scope"));
      assertEquals(4, ids(docs).size());
    } finally {
      refusing.stop(0);
    }
  }

  private static DataSource ds(Object... overrides) {
    Map<String, Object> props = new HashMap<>();
    props.put("token", "xoxp-stand-in-token");
    props.put("api_url", "http://localhost:" + server.getAddress().getPort() + "/api/");
    props.put("politeness", false);
    for (int i = 0; i < overrides.length; i += 2) {
      props.put((String) overrides[i], overrides[i + 1]);
    }
    return new DataSource("test-ds", props);
  }

  private static JobStatus crawl(DataSource ds, List<PipelineDocument> docs) throws Exception {
    ConnectorJob job = new ConnectorJob(ds, BATCH, doc -> {
      synchronized (docs) {
        docs.add(doc);
      }
    });
    SlackFetcher fetcher = new SlackFetcher();
    fetcher.init(job);
    fetcher.start(new Checkpoint());
    return job.getJobStatus();
  }

  private static List<Object> field(PipelineDocument doc, String name) {
    return doc.getFields().get(name);
  }

  private static List<PipelineDocument> docs(String name, String value) {
    return fullCrawl.stream().filter(d -> d.getId() != null && field(d, name) != null && field(d, name).contains(value))
        .collect(Collectors.toList());
  }

  private static PipelineDocument message(String channel, String text) {
    return docs("channel", channel).stream().filter(d -> field(d, "text").contains(text)).findFirst().get();
  }

  private static List<String> ids(List<PipelineDocument> docs) {
    return docs.stream().map(PipelineDocument::getId).filter(id -> id != null).collect(Collectors.toList());
  }

  private static String describe(List<ValidationError> errors) {
    return errors.stream().map(e -> e.getField() + " " + e.getCode()).collect(Collectors.joining(", "));
  }

  private static String filter(SlackConnector connector, DataSource ds, String user) throws Exception {
    return connector.buildSecurityFilter(ds, new Subject(user)).getFilter();
  }
}
