/*
 * Wraps the Slack Web API in blocking calls that all go through doGetRequest. That method
 * optionally throttles, builds a GET URL from the command, URL-encoded parameters and the token,
 * and parses the JSON body into a response class. List methods return one reply's contents, with
 * users and channels keyed by id. The history methods return lazy iterators that fetch a page of
 * up to 1000 messages only when the previous page is used up. lastAccessTime is shared by every
 * call on the instance, and politeness and throttleInterval are read on each call.
 */
package com.ixsadex.slack;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.AbstractIterator;
import com.google.common.collect.Maps;
import com.ixsadex.slack.models.Channel;
import com.ixsadex.slack.models.Group;
import com.ixsadex.slack.models.IM;
import com.ixsadex.slack.models.Message;
import com.ixsadex.slack.models.MessageContainer;
import com.ixsadex.slack.models.User;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.ClientConfig;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client for the Slack REST API. All methods are blocking.
 */
public class SlackClient {

  private static final Logger LOG = LoggerFactory.getLogger(SlackClient.class);

  private static final String API_URL = "https://slack.com/api/";

  /**
   * Appended to the URL only after it is logged, so the log line never shows it.
   */
  private final String token;

  /**
   * Commands are appended directly to this base, so it must end with a slash, as API_URL does.
   */
  private String baseURL = API_URL;

  private boolean politeness = false;

  private long throttleInterval = 1000;

  private final Client client;

  private final ObjectMapper objectMapper;

  /**
   * End time in ms of the last request, set even when a request fails; starting at 0 makes the
   * first call's gap huge, so it never waits.
   */
  private final AtomicLong lastAccessTime = new AtomicLong(0);

  public SlackClient(String token) {
    this.token = token;

    ClientConfig clientConfig = new ClientConfig().register(new JacksonFeature());
    client = ClientBuilder.newClient(clientConfig);

    objectMapper = new ObjectMapper();
  }

  public String getToken() {
    return token;
  }

  public boolean getPoliteness() {
    return this.politeness;
  }

  public void setPoliteness(boolean politeness) {
    this.politeness = politeness;
  }

  public long getThrottleInterval() {
    return this.throttleInterval;
  }

  public void setThrottleInterval(long throttleInterval) {
    this.throttleInterval = throttleInterval;
  }

  /**
   * Checks ok and throws SlackApiException with Slack's error text when auth.test fails.
   */
  public String getTeamUrl() {
    AuthApiResponse resp = doGetRequest("auth.test", null, AuthApiResponse.class);
    if (!resp.ok) {
      throw new SlackApiException("Could not call auth.test api command: " + resp.error, null);
    }
    return resp.url;
  }

  public Map<String, User> getUsers() {
    UsersListResponse resp = doGetRequest("users.list", null, UsersListResponse.class);
    // Guava's uniqueIndex throws IllegalArgumentException if two users share an id.
    return Maps.uniqueIndex(resp.members, User.ID_FUNCTION);
  }

  public Map<String, Channel> getChannels() {
    ChannelsListResponse resp = doGetRequest("channels.list", null, ChannelsListResponse.class);
    return Maps.uniqueIndex(resp.channels, MessageContainer.ID_FUNCTION);
  }

  public Iterator<Message> getChannelMessages(String channelId) {
    return getAllMessages(channelId, "channels.history");
  }

  public List<IM> getIMs() {
    IMsListResponse resp = doGetRequest("im.list", null, IMsListResponse.class);
    return resp.ims;
  }

  public Iterator<Message> getIMMessages(String channelId) {
    return getAllMessages(channelId, "im.history");
  }

  public List<Group> getGroups() {
    GroupsListResponse resp = doGetRequest("groups.list", null, GroupsListResponse.class);
    return resp.groups;
  }

  public Iterator<Message> getGroupMessages(String channelId) {
    return getAllMessages(channelId, "groups.history");
  }

  /**
   * Uses auth.test to build a User for the token's owner with only name and id set.
   */
  public User getUserInfo() {
    AuthApiResponse resp = doGetRequest("auth.test", null, AuthApiResponse.class);
    User user = new User();
    user.name = resp.user;
    user.id = resp.user_id;
    return user;
  }

  /**
   * Flattens the page iterator into single messages, keeping the current page's iterator until it
   * runs out.
   */
  private Iterator<Message> getAllMessages(final String channelId, String command) {
    final Iterator<List<Message>> batchesIterator = getBatchesIterator(channelId, command);

    return new AbstractIterator<Message>() {
      private Iterator<Message> inBatchIterator;

      @Override
      protected Message computeNext() {
        if (inBatchIterator == null) {
          if (!batchesIterator.hasNext()) {
            return endOfData();
          }

          inBatchIterator = batchesIterator.next().iterator();
        }

        if (inBatchIterator.hasNext()) {
          return inBatchIterator.next();
        } else {
          // inBatchIterator is exhausted
          inBatchIterator = null;
          // Recursion moves to the next page and skips empty ones: pages [] then [m1] yield just
          // m1.
          return computeNext();
        }
      }
    };
  }

  private Iterator<List<Message>> getBatchesIterator(final String channelId, final String command) {
    return new AbstractIterator<List<Message>>() {

      // Null on the first request, so no latest parameter is sent; afterwards it holds the ts of
      // the previous page's last message.
      private String latest;

      private boolean hasMore = true;

      @Override
      protected List<Message> computeNext() {
        if (!hasMore) {
          return endOfData();
        }

        MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
        params.add("channel", channelId);
        params.add("count", "1000");
        if (latest != null) {
          params.add("latest", latest);
        }

        ChannelsHistoryResponse resp = doGetRequest(command, params, ChannelsHistoryResponse.class);
        // A failed response, such as a missing channel, a missing scope or a rate limit, ends
        // iteration with an exception, so a caller cannot take it for a channel without messages.
        if (!resp.ok) {
          throw new SlackApiException("Could not read " + command + " of channel " + channelId + ": " + resp.error, null);
        }
        // Example: has_more true with 1000 messages whose last ts is T sends latest=T on the next
        // request; has_more false or an empty page ends paging once this page is returned.
        if (resp.hasMore && resp.messages.size() > 0) {
          latest = resp.messages.get(resp.messages.size() - 1).ts;
        } else {
          hasMore = false;
        }
        return resp.messages;
      }
    };
  }

  private <T extends ApiResponse> T doGetRequest(String apiCommand, MultivaluedMap<String, String> params, Class<T> clazz) {
    try {
      if (politeness) {
        // Example: with an interval of 1000, a last request that ended 300 ms ago gives a 700 ms
        // sleep, and one that ended 1200 ms ago gives none.
        long diff = System.currentTimeMillis() - lastAccessTime.get();
        if (diff < throttleInterval) {
          Thread.sleep(throttleInterval - diff);
        }
      }
      StringBuffer uriBuilder = new StringBuffer();

      // The '?' is followed by '&' before each parameter, giving for example
      // channels.history?&channel=C1&count=1000&token=...; map order decides the parameter order.
      uriBuilder.append(baseURL + apiCommand + "?");
      if (params != null) {
        for (Map.Entry<String, List<String>> entry : params.entrySet()) {
          for (String value : entry.getValue()) {
            uriBuilder.append("&" + URLEncoder.encode(entry.getKey(), "UTF-8") + "=");
            uriBuilder.append(URLEncoder.encode(value, "UTF-8"));
          }
        }
      }
      LOG.info("Calling Slack API: " + uriBuilder.toString());

      uriBuilder.append("&token=" + URLEncoder.encode(token, "UTF-8"));

      WebTarget resource = client.target(uriBuilder.toString());
      Invocation.Builder b = resource.request();
      Response resp = b.method("GET");

      // The body is read as text whatever the HTTP status, then parsed; a body that does not parse
      // becomes a SlackApiException through the catch below.
      String respAsString = resp.readEntity(String.class);
      return objectMapper.readValue(respAsString, clazz);
    } catch (UnsupportedEncodingException e) {
      // Every Java platform must support UTF-8, so this branch is not expected to run.
      throw new RuntimeException(e);
    } catch (Exception e) {
      // Also catches the InterruptedException of the throttle sleep and Jackson's parse errors.
      throw new SlackApiException("Could not call " + apiCommand + " api command", e);
    } finally {
      // Set in finally so a failed request also delays the next one.
      lastAccessTime.set(System.currentTimeMillis());
    }
  }

  private static class ApiResponse {
    public boolean ok;
    public String error;

    @Override
    public String toString() {
      return "ApiResponse [ok=" + ok + ", error=" + error + "]";
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  private static class AuthApiResponse extends ApiResponse {
    public String url;
    public String team;
    public String user;
    public String user_id;
    public String team_id;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  private static class ChannelsListResponse extends ApiResponse {
    public List<Channel> channels;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  private static class ChannelsHistoryResponse extends ApiResponse {
    /**
     * Starts empty, so a reply with no messages field leaves an empty list rather than null.
     */
    public List<Message> messages = new ArrayList<>();
    @JsonProperty(value = "has_more")
    public boolean hasMore;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  private static class UsersListResponse extends ApiResponse {
    public List<User> members;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  private static class IMsListResponse extends ApiResponse {
    public List<IM> ims;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  private static class GroupsListResponse extends ApiResponse {
    public List<Group> groups;
  }

  // Overrides the API base URL that requests are sent to.
  public void setBaseURL(String baseURL) {
    this.baseURL = baseURL;
  }
}
