/*
 * Crawls a Slack workspace into the job's pipeline. start reads the data source flags and calls
 * export, which lists channels and, when enabled, private groups and IMs, and builds one message
 * worker for each enabled kind. It then indexes user profiles, sends a delete-by-query for
 * profiles left from other batches, and runs the workers on a four-thread pool while waiting for
 * them. Each worker walks its containers' message histories and turns each message into a document
 * with resolved mentions, access-list values and a timestamp. The shared stopped flag, set by
 * stop, is checked between containers, between messages and while export waits. export must assign
 * the users map to each worker before submitting it.
 */
package com.ixsadex.connectors.slack;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.connectors.common.models.Checkpoint;
import com.ixsadex.connectors.exception.ConnectorException;
import com.ixsadex.connectors.fetcher.Fetcher;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.slack.config.SlackConfig;
import com.ixsadex.slack.SlackApiException;
import com.ixsadex.slack.SlackClient;
import com.ixsadex.slack.models.Channel;
import com.ixsadex.slack.models.Group;
import com.ixsadex.slack.models.IM;
import com.ixsadex.slack.models.Message;
import com.ixsadex.slack.models.MessageContainer;
import com.ixsadex.slack.models.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SlackFetcher extends Fetcher {

  private static final Logger LOG = LoggerFactory.getLogger(SlackFetcher.class);

  /**
   * processMessages skips messages with these join/leave subtypes, and it also skips messages
   * whose hidden flag is true.
   */
  private static final Set<String> IGNORED_SUBTYPES = new HashSet<>(Arrays.asList("group_join", "group_leave", "channel_join", "channel_leave"));

  /**
   * When a whole escape sequence equals one of these, processEscSeq sets the document's broadcast
   * field to true.
   */
  private static final Set<String> BROADCAST_COMMANDS = new HashSet<>(Arrays.asList("!channel", "!group", "!everyone"));
  /**
   * The stale-profile query in export deletes this source's profiles whose value in this field
   * differs from the current batch id.
   */
  private static final String BATCH_ID_FIELD = "_lw_batch_id_s";
  private static final String TYPE_FIELD = "_lw_type_s";
  private static final String PROFILE_TYPE = "profile";
  private static final String MESSAGE_TYPE = "message";

  /**
   * Set by stop and read by the crawl thread and by every worker, so the change must be visible
   * across threads.
   */
  private AtomicBoolean stopped = new AtomicBoolean(false);

  private SlackClient client;
  /**
   * Runs both the listing calls (channels, groups, IMs, users) and up to three message workers.
   * stop shuts the pool down, and an ExecutorService that has been shut down rejects new
   * submissions.
   */
  private ExecutorService execService = Executors.newFixedThreadPool(4);

  @Override
  public void init(ConnectorJob job) throws ConnectorException {
    super.init(job);
    DataSource ds = job.getDataSource();
    // Built once, with the settings that SlackType.getSlackClient reads from the data source.
    client = SlackType.getSlackClient(ds);
  }

  @Override
  public void start(Checkpoint lastCheckpoint) throws ConnectorException {
    // The status moves to starting, then super.start runs, then the status is set to running just
    // before export.
    job.getJobStatus().starting();
    super.start(lastCheckpoint);
    DataSource ds = job.getDataSource();
    boolean publicChannels = ds.getBoolean("public_channels", Boolean.TRUE);
    boolean privateGroups = ds.getBoolean("private_groups", Boolean.FALSE);
    boolean imMessages = ds.getBoolean("im_messages", Boolean.FALSE);
    boolean profiles = ds.getBoolean("profiles", Boolean.FALSE);
    boolean deletedProfiles = ds.getBoolean("deletedProfiles", Boolean.valueOf(SlackConfig.DELETED_PROFILES_DEFAULT));
    boolean guestProfiles = ds.getBoolean("guestProfiles", Boolean.valueOf(SlackConfig.GUEST_PROFILES_DEFAULT));
    boolean isSecurityTrimmingEnabled = job.getDataSource().getBoolean("enable_security_trimming", Boolean.FALSE);

    String batchId = job.getPipelineContext().getString("batch_id");

    // Unchecked cast. The value is null when unset, which means no filtering. Each entry is a
    // regex that must match the whole channel or group name.
    List<String> filters = (List<String>)ds.getProperty("channel_filters", null);
    try{
      job.getJobStatus().running();
      export(client, publicChannels, privateGroups, imMessages, profiles, deletedProfiles, guestProfiles,filters, batchId, isSecurityTrimmingEnabled);
    } catch (Throwable t) {
      job.getJobStatus().failed(t);
    } finally {
      // STOPPED only if stop was called during the crawl. Otherwise the state is FINISHED, even
      // after a failure.
      if (stopped.get()) {
        job.getJobStatus().end(JobStatus.State.STOPPED);
      } else {
        job.getJobStatus().end(JobStatus.State.FINISHED);
      }
    }
  }

  @Override
  public void stop() throws ConnectorException {
    job.getJobStatus().setState(JobStatus.State.STOPPING);
    super.stop();
    // The flag is set before the pool shutdown so that workers leave their loops on their own
    // within the first 20-second wait.
    stopped.set(true);
    shutdownAndAwaitTermination(execService);
    LOG.info("Finished attempting to stop SlackFetcher");
    job.getJobStatus().setState(JobStatus.State.STOPPED);
  }

  /**
   * Waits up to 20 seconds, then interrupts the running tasks and waits up to 10 more. If the pool
   * is still alive after that, only a debug line is logged.
   */
  private void shutdownAndAwaitTermination(ExecutorService pool) {
    LOG.info("Shutting down SlackFetcher execution pool");
    pool.shutdown(); // Disable new tasks from being submitted
    try {
      // Wait a while for existing tasks to terminate
      if (!pool.awaitTermination(20, TimeUnit.SECONDS)) {
        pool.shutdownNow(); // Cancel currently executing tasks
        // Wait a while for tasks to respond to being cancelled
        if (!pool.awaitTermination(10, TimeUnit.SECONDS))
          LOG.debug("Pool did not terminate");
      }
    } catch (InterruptedException ie) {
      // (Re-)Cancel if current thread also interrupted
      pool.shutdownNow();
      // Preserve interrupt status
      Thread.currentThread().interrupt();
    }
  }

  private void export(SlackClient client,
                      boolean publicChannels,
                      boolean privateGroups,
                      boolean imMessages,
                      boolean profiles,
                      boolean deletedProfiles,
                      boolean guestProfiles,List<String> channelFilters,
                      String batchId,
                      boolean isSecurityTrimmingEnabled)
      throws ConnectorException {
    // These are the first API calls. currentUser's id goes into the access list of every IM
    // message.
    String teamUrl = client.getTeamUrl();
    LOG.info("Start crawling "+teamUrl);
    User currentUser = client.getUserInfo();

    if (stopped.get()) {
      return;
    }

    Map<String, Channel> channels = getChannels(client);
    // An empty channel map aborts the crawl only when profiles are off. With profiles on, the
    // crawl continues and the channel worker has nothing to walk.
    if (channels.isEmpty() && !profiles) {
      throw new ConnectorException("We couldn't get a list of Slack channels, which prevents us from crawling channels " +
          "(public or private) and direct messages.");
    }


    // Holds at most three workers: channels, groups and IMs.
    List<Runnable> runnables = new ArrayList<>(3);

    if (publicChannels) {
      // The channel values are the containers to crawl, and the full map is passed separately so
      // that channel mentions in text can be resolved.
      runnables.add(new ChannelMessageRunnable(channels.values(), channelFilters, channels, teamUrl, currentUser, isSecurityTrimmingEnabled));
    }

    if (privateGroups) {
      // The listing runs on the pool, but get blocks right away. A failure aborts the whole export
      // before any profile or message is indexed.
      Future<List<Group>> groupsFut = execService.submit(client::getGroups);
      try {
        runnables.add(new GroupMessageRunnable(groupsFut.get(), channelFilters, channels, teamUrl, currentUser, isSecurityTrimmingEnabled));
      } catch (InterruptedException | ExecutionException e) {
        throw new ConnectorException("Exception: Unable to get the list of groups to crawl", e);
      }
    }

    if (imMessages) {
      Future<List<IM>> imFut = execService.submit(client::getIMs);
      try {
        runnables.add(new IMMessageRunnable(imFut.get(), channels, teamUrl, currentUser, isSecurityTrimmingEnabled));
      } catch (InterruptedException | ExecutionException e) {
        throw new ConnectorException("Exception: Unable to get the list of Direct/Instant Messages to crawl", e);
      }
    }

    // Users are fetched only when a worker or profile indexing will read them. Otherwise an empty
    // map is used.
    Map<String, User> users = runnables.isEmpty() && !profiles ? new HashMap<>() : getUsers(client);

    if(profiles) {
      for(User user : users.values()) {
        // Deleted users are skipped unless deletedProfiles is set, and guests are skipped unless
        // guestProfiles is set.
        if(!deletedProfiles && user.deleted)
          continue;
        if(!guestProfiles && user.guest)
          continue;
        PipelineDocument doc = toPipelineDocument(user, teamUrl);
        try {
          // input is counted before process. new and output are counted only if process returns,
          // and failed only if it throws. The loop goes on after each failure.
          job.getJobStatus().incrementCounter("input");
          job.process(doc);
          job.getJobStatus().incrementCounter("new");
          job.getJobStatus().incrementCounter("output");
        } catch (Exception e) {
          job.getJobStatus().incrementCounter("failed");
        }
      }
    }

    // This runs on every export, even with profiles off, so profiles of this data source from
    // other batches are removed.
    try {
      String dataSourceId = job.getDataSource().getId();

      // With data source ds1 and batch b7, the query is +(_lw_type_s:profile AND
      // _lw_data_source_s:ds1) -_lw_batch_id_s:b7, meaning this source's profiles that are not
      // tagged b7.
      String query = "+(_lw_type_s:profile AND _lw_data_source_s:" + dataSourceId + ") -" + BATCH_ID_FIELD + ":" + batchId;
      LOG.info("Deleting stale profiles by query: {}", query);

      PipelineDocument doc = PipelineDocument.newDeleteByQuery(query, true);
      job.process(doc);
      job.getJobStatus().incrementCounter("deleted");
    } catch (Exception e) {
      job.getJobStatus().incrementCounter("failed");
    }

    if (!runnables.isEmpty() && !stopped.get()) {
      List<Future<?>> futures = new ArrayList<>(runnables.size());
      for (Runnable runnable : runnables) {
        if (!stopped.get()) {
          // Every worker built above is a SlackMessageRunnable. Assigning users before submit
          // makes the map visible to the worker thread, because submitting to an executor orders
          // earlier writes before the task runs.
          if (runnable instanceof SlackMessageRunnable) {
            ((SlackMessageRunnable)runnable).users = users;
          }
          futures.add(execService.submit(runnable));
        } else {
          LOG.debug("Connector is stopped, not starting " + runnable);
        }
      }
      //blocking for the workers to complete
      for (Future<?> future : futures) {
        // Futures are waited on in order, each polled with a 10 ms timeout so that a stop or an
        // interrupt ends the wait quickly. A worker that threw counts as done, so its
        // ExecutionException just ends this loop.
        while (!stopped.get() && !future.isDone() && !Thread.currentThread().isInterrupted()) {
          try {
            future.get(10, TimeUnit.MILLISECONDS); // check if stopped every  10 ms
          } catch (InterruptedException e) {
            // Restores the flag that the catch cleared, so the loop condition sees it.
            Thread.currentThread().interrupt();
          } catch (ExecutionException | TimeoutException e) {
            // ignore : expected
          }
        }
      }
    }
    LOG.info("Done crawling " + teamUrl);
  }

  /**
   * The document is keyed by the Slack user id, and user.profile is read without a null check. The
   * additionalProperties are copied last, so a key that repeats an earlier field name overwrites
   * it. Profiles always get the PUBLIC access value.
   */
  private PipelineDocument toPipelineDocument(User user, String teamUrl) {
    PipelineDocument doc = PipelineDocument.newDocument(user.id);
    doc.setField(TYPE_FIELD, PROFILE_TYPE);
    doc.setField("name", user.name);
    doc.setField("timezone", user.timezone);
    doc.setField("timezoneLabel", user.timezoneLabel);
    doc.setField("fullName", user.profile.realName);
    doc.setField("deleted", user.deleted);
    doc.setField("email", user.profile.email);
    doc.setField("title", user.profile.title);
    doc.setField("phone", user.profile.phone);
    doc.setField("skype", user.profile.skype);
    doc.setField("singleChannelGuest", user.singleChannelGuest);
    if(user.guest) {
      doc.setField("guestChannels", user.profile.getGuestChannels());
      doc.setField("guest", true);
    } else {
      doc.setField("guest", false);
    }
    doc.setField("url", getProfileLink(user, teamUrl));

    user.profile.additionalProperties.forEach((k,v) -> doc.setField(k, v));
    doc.setField("_lw_acl_ss", "PUBLIC");
    return doc;
  }

  private String getProfileLink(User user, String teamUrl) {
    return teamUrl+(teamUrl.endsWith("/")?"":"/")+"team/"+user.id;
  }


  /**
   * Same pattern as getUsers: the call runs on the pool and blocks here. Here the cause is not
   * attached to the thrown exception.
   */
  private Map<String, Channel> getChannels(SlackClient client) throws ConnectorException {
    Future<Map<String, Channel>> channelCall = execService.submit(client::getChannels);

    try {
      return channelCall.get();
    } catch (InterruptedException | ExecutionException e) {
      throw new ConnectorException("Unable to get a list of Slack users, which prevents us from properly indexing messages");
    }
  }

  private Map<String, User> getUsers(SlackClient client) throws ConnectorException {
    Future<Map<String, User>> usersCall = execService.submit(client::getUsers);

    try {
      return usersCall.get();
    } catch (InterruptedException | ExecutionException e) {
      throw new ConnectorException("Unable to get a list of Slack users, which prevents us from properly indexing messages", e);
    }
  }

  /**
   * Null or empty filters return the input unchanged. Otherwise a channel is kept if at least one
   * regex matches its whole name, so dev-.* keeps dev-ops but drops team-dev.
   */
  private static Collection<? extends Channel> filterChannels(Collection<? extends Channel> channels, Collection<String> filters) {
    if (null == filters || filters.isEmpty()) {
      return channels;
    }

    return channels.stream()
        .filter(c -> filters.stream().anyMatch(f -> c.name.matches(f)))
        .collect(Collectors.toList());
  }

  /**
   * The containers are fixed at construction. users is filled in later by export, and subclasses
   * supply how a history is fetched and which container fields and access values are added.
   */
  private abstract class SlackMessageRunnable implements Runnable {

    private final Collection<? extends MessageContainer> containers;
    protected final Map<String, Channel> channels;
    protected final String teamUrl;
    protected final User currentUser;
    /**
     * Left non-final and package-private so that export can assign it after construction. It must
     * be set before run, because processContainer and addUserInfo read it.
     */
    Map<String, User> users;
    protected final boolean isSecurityTrimmingEnabled;

    SlackMessageRunnable(Collection<? extends MessageContainer> containers,
                         Map<String, Channel> channels,
                         String teamUrl,
                         User currentUser,
                         boolean isSecurityTrimmingEnabled) {
      this.containers = containers;
      this.channels = channels;
      this.teamUrl = teamUrl;
      this.currentUser = currentUser;
      this.isSecurityTrimmingEnabled = isSecurityTrimmingEnabled;
    }

    @Override
    public void run() {
      // stopped is checked both before and after each history fetch, so a stop during the fetch
      // skips processing of that history.
      for (MessageContainer container : containers) {
        if (stopped.get()) {
          break;
        }
        Iterator<Message> messages = getMessages(container);
        if (stopped.get()) {
          break;
        }
        // A history that Slack refuses is recorded as the job's failure, and the next container
        // is still crawled.
        try {
          processMessages(messages, container);
        } catch (SlackApiException e) {
          job.getJobStatus().failed(e);
        }
      }
    }

    private void processMessages(Iterator<Message> iterator, MessageContainer container) {
      while (!stopped.get() && iterator.hasNext()) {
        Message message = iterator.next();
        // hidden is a nullable Boolean, and null counts as not hidden.
        if ((message.hidden != null && message.hidden) || (message.subtype != null && IGNORED_SUBTYPES.contains(message.subtype))) {
          continue;
        }
        // Only the time spent building the document, in nanoseconds, is passed to
        // addFetchTimeField. Processing time is not included.
        long startTime = System.nanoTime();
        PipelineDocument doc = processMessage(message, container);
        long endTime = System.nanoTime();
        addFetchTimeField(doc, endTime - startTime);

        try {
          job.getJobStatus().incrementCounter("input");
          job.process(doc);
          job.getJobStatus().incrementCounter("new");
          job.getJobStatus().incrementCounter("output");
        } catch (Exception e) {
          job.getJobStatus().incrementCounter("failed");
        }
      }
    }

    protected abstract void processContainer(MessageContainer container, PipelineDocument doc);

    /**
     * The document id is the message permalink. Fields are set in this order: bot info, user info,
     * text and mentions, container fields, timestamp, reactions.
     */
    private PipelineDocument processMessage(Message message, MessageContainer container) {
      String url = generateMessageUrl(message, container, teamUrl);
      PipelineDocument doc = PipelineDocument.newDocument(url);
      doc.setField(TYPE_FIELD, MESSAGE_TYPE);
      if (message.subtype != null)
        doc.setField("subtype",message.subtype);

      if("bot_message".equals(message.subtype)) {
        if (message.bot_id != null)
          addUserInfo(message.bot_id, doc, users);
        else if(message.username != null)
          doc.setField("username", message.username);

        // A bot message with empty text and exactly one attachment takes that attachment's
        // fallback as its text. The Message itself is changed, so processEscSeq sees the new text.
        if((message.text == null || message.text.isEmpty()) && message.attachments != null && message.attachments.size() == 1) {
          String attachmentFallback = message.attachments.get(0).fallback;
          if(attachmentFallback != null && !attachmentFallback.isEmpty()) {
            message.text = attachmentFallback;
          }
        }
      } if (message.user != null) {
        doc.setField("userId", message.user);
        addUserInfo(message.user, doc, users);
      }
      
      processEscSeq(doc, message, users, channels);

      processContainer(container, doc);

      if (message.ts != null) {
        // The ts 1500000000.123456 becomes 1500000000123456, and dividing by 1000 gives
        // 1500000000123 epoch milliseconds for the Date.
        long ts = Long.parseLong(message.ts.replace(".", "")) / 1000;
        doc.setField("ts", new Date(ts));
      }

      if (message.reactions != null) {
        List<String> reactions = new ArrayList<>(message.reactions.size());
        for (Message.Reaction reaction : message.reactions) {
          reactions.add(reaction.name);
        }
        doc.setField("reactions", reactions);
      }

      return doc;
    }

    protected abstract Iterator<Message> getMessages(MessageContainer container);

  }

  private class IMMessageRunnable extends SlackMessageRunnable {

    private IMMessageRunnable(List<IM> containers,
                              Map<String, Channel> channels,
                              String teamUrl,
                              User currentUser,
                              boolean isSecurityTrimmingEnabled) {
      super(containers, channels, teamUrl, currentUser, isSecurityTrimmingEnabled);
    }

    @Override
    protected void processContainer(MessageContainer container, PipelineDocument doc) {
      // The IM's user is the other party. The name fields are set only if that id is in users, and
      // otherwise the raw id is stored.
      String dstUserId = ((IM) container).user;
      User rec = users.get(dstUserId);
      doc.setField("type", "im");
      if (rec != null) {
        doc.setField("im_user", rec.name);
        doc.setField("im_username", rec.realName);
      } else {
        doc.setField("im_user", dstUserId);
      }

      // The access list is exactly two ids: the crawling user and the other party.
      doc.setFields("_lw_acl_ss", handleIM_ACL(currentUser, rec == null ? dstUserId : rec.id));
    }

    @Override
    protected Iterator<Message> getMessages(MessageContainer container) {
      return client.getIMMessages(container.id);
    }

    @Override
    public String toString() {
      return "IMMessageRunnable{" +
          "teamUrl='" + teamUrl + '\'' +
          ", currentUser=" + currentUser +
          '}';
    }
  }

  private class GroupMessageRunnable extends SlackMessageRunnable {

    private GroupMessageRunnable(Collection<Group> containers,
                                 List<String> containerFilters,
                                 Map<String, Channel> channels,
                                 String teamUrl,
                                 User currentUser,
                                 boolean isSecurityTrimmingEnabled) {
      // Groups are narrowed by the same name regexes as channels.
      super(filterChannels(containers, containerFilters), channels, teamUrl, currentUser, isSecurityTrimmingEnabled);
    }

    @Override
    protected void processContainer(MessageContainer container, PipelineDocument doc) {
      doc.setField("type", "group");
      doc.setField("channel", ((Group) container).name);
      // The group's member ids form the access list.
      doc.setFields("_lw_acl_ss", ((Group) container).members);
    }

    @Override
    protected Iterator<Message> getMessages(MessageContainer container) {
      return client.getGroupMessages(container.id);
    }

    @Override
    public String toString() {
      return "GroupMessageRunnable{" +
          "teamUrl='" + teamUrl + '\'' +
          ", currentUser=" + currentUser +
          '}';
    }
  }

  private class ChannelMessageRunnable extends SlackMessageRunnable {

    private ChannelMessageRunnable(Collection<Channel> containers,
                                   List<String> channelFilters,
                                   Map<String, Channel> channels,
                                   String teamUrl,
                                   User currentUser,
                                   boolean isSecurityTrimmingEnabled) {
      super(filterChannels(containers, channelFilters), channels, teamUrl, currentUser, isSecurityTrimmingEnabled);
    }

    @Override
    protected void processContainer(MessageContainer container, PipelineDocument doc) {
      doc.setField("type", "channel");
      doc.setField("channel", ((Channel) container).name);

      // public channel messages are always marked as public
      doc.setField("_lw_acl_ss", "PUBLIC");
    }

    @Override
    protected Iterator<Message> getMessages(MessageContainer container) {
      return client.getChannelMessages(container.id);
    }
  }


  /**
   * A known id sets user to the name, userEmail from the profile, and username from realName, or
   * from profile.realName when realName is null. An unknown id sets only user, to the raw id. A
   * null id sets nothing.
   */
  private static void addUserInfo(String userId, PipelineDocument doc, Map<String, User> users) {
    if (userId == null)
      return;
    User u = users.get(userId);
    if (u != null) {
      doc.setField("user", u.name);

      if (u.profile != null)
        doc.setField("userEmail", u.profile.email);

      if (u.realName != null)
        doc.setField("username", u.realName);
      else {
        if (u.profile != null && u.profile.realName != null)
          doc.setField("username", u.profile.realName);
      }
    } else {
      if (userId != null) {
        doc.setField("user", userId);
      }
    }
  }

  private static String generateMessageUrl(Message message, MessageContainer container, String teamUrl) {
    String url = teamUrl + "archives/";
    if (container instanceof IM) {
      url += container.id;
    } else if (container instanceof Channel) {
      url += ((Channel) container).name;
    } else if (container instanceof Group) {
      url += ((Group) container).name;
    }

    // message ts is used for the permalink
    url += "/p" + message.ts.replace(".", "");
    return url;
  }

  // <.+?> does non-greedy matching, only matching what's between the <>, not possible escapes of those
  private static final Pattern ESCAPE_SEQ_PATTERN = Pattern.compile("<(.+?)>");

  private static void processEscSeq(PipelineDocument doc, Message message, Map<String, User> users, Map<String, Channel> channels) {
    String text = message.text;
    if (text == null) {
      text = "";
    }
    // Starts false, and any broadcast sequence in the text turns it true.
    doc.setField("broadcast", Boolean.FALSE);
    String res = text;
    List<String> userMentions = new ArrayList<>();
    List<String> channelMentions = new ArrayList<>();
    Matcher m = ESCAPE_SEQ_PATTERN.matcher(text);
    while (m.find()) {
      String match = m.group();
      String seq = m.group(1);
      String replacement = null;
      if (seq.startsWith("@")) {
        String mention = seq.substring(1);
        if (mention.startsWith("U")) {
          String userId = getUserOrChannelId(mention);
          User user = users.get(userId);
          if (user != null) {
            replacement = "@" + user.name + ": ";
            userMentions.add(user.realName);
          }
        }
        if (mention.startsWith("C")) {
          String channelId = getUserOrChannelId(mention);
          Channel channel = channels.get(channelId);
          if (channel != null) {
            replacement = "@" + channel.name + ": ";
            channelMentions.add(channel.name);
          }
        }
      } else if (BROADCAST_COMMANDS.contains(seq)) {
        doc.setField("broadcast", Boolean.TRUE);
      }

      if (replacement != null) {
        res = res.replace(match, replacement);
      }
    }

    // addField is used here rather than setField, which the other fields use.
    doc.addField("text", res);
    if (!userMentions.isEmpty()) {
      doc.setField("user_mentions", userMentions);
    }
    if (!channelMentions.isEmpty()) {
      doc.setField("channel_mentions", channelMentions);
    }
  }

  /**
   * U1|bob gives U1. A string without a pipe is returned unchanged.
   */
  private static String getUserOrChannelId(String str) {
    if (str.contains("|")) {
      return StringUtils.split(str, "|")[0];
    } else {
      return str;
    }
  }


  private static List<String> handleIM_ACL(User currentUser, String user) {
    List<String> aclList = new ArrayList<>();
    aclList.add(currentUser.id);
    aclList.add(user);

    return aclList;
  }

  /**
   * Passes the URL straight to the client, so it works only after init has built the client.
   */
  protected void setBaseURL(String baseURL) {
    client.setBaseURL(baseURL);
  }
}
