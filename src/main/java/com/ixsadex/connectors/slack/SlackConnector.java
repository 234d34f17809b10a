/*
 * Builds search security filters for Slack data sources by matching the request's principal
 * against the email addresses in the Slack user list. buildSecurityFilter either builds a filter
 * on every call through getFilter or fetches it from a cache keyed by data source and username.
 * Three Guava caches are chained: a client cache keyed by data source feeds a user-map cache that
 * is reloaded ten minutes after each write, and a filter cache holds up to 10000 filters per data
 * source. Replacing the client provider affects only clients loaded after the change.
 */
package com.ixsadex.connectors.slack;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.Connector;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.slack.config.SlackConfig;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;
import com.ixsadex.slack.SlackClient;
import com.ixsadex.slack.models.User;

import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Slack connector.
 */
public class SlackConnector extends Connector {
  public static final String ACL_FIELD = "_lw_acl_ss";
  public static final String PUBLIC_ACL = "PUBLIC";

  private static final int CACHE_SIZE = 10000;

  private Logger logger = LoggerFactory.getLogger(SlackConnector.class);
  /**
   * The default creates clients through SlackType; setSlackClientProvider can replace it.
   */
  private Function<DataSource, SlackClient> slackClientProvider = (ds) -> SlackType.getSlackClient(ds);
  private LoadingCache<DataSource, Map<String, User>> dsUserListCache = CacheBuilder.newBuilder()
          .expireAfterWrite(10, TimeUnit.MINUTES)
          .build(new CacheLoader<DataSource, Map<String, User>>() {
            @Override
            public Map<String, User> load(DataSource ds) throws Exception {
              // clientCache is declared later, but this loader reads it only on the first get,
              // after construction has finished.
              return getUserMap(clientCache.get(ds));
            }
          });
  private final LoadingCache<DataSource, SlackClient> clientCache = CacheBuilder.newBuilder()
          .expireAfterAccess(1, TimeUnit.DAYS)
          .build(new CacheLoader<DataSource, SlackClient>() {
            @Override
            public SlackClient load(DataSource ds) {
              return slackClientProvider.apply(ds);
            }
          });
  /**
   * Each inner cache reads securityFilterCacheExpirationTime only when it is first built. A
   * changed value therefore takes effect only after the outer entry goes a day without access.
   */
  private final LoadingCache<DataSource, LoadingCache<String, SecurityFilter>> dsFilterCache = CacheBuilder.newBuilder()
          .expireAfterAccess(1, TimeUnit.DAYS)
          .build(new CacheLoader<DataSource, LoadingCache<String, SecurityFilter>>() {
            @Override
            public LoadingCache<String, SecurityFilter> load(final DataSource ds) throws Exception {
              return CacheBuilder.newBuilder().maximumSize(CACHE_SIZE)
                      .expireAfterWrite(
                              ds.getInt("securityFilterCacheExpirationTime", Integer.parseInt(SlackConfig.CACHE_EXPIRATION_TIME_DEFAULT))
                              , TimeUnit.SECONDS)
                      .build(new CacheLoader<String, SecurityFilter>() {
                        @Override
                        public SecurityFilter load(String user) throws Exception {
                          return getFilter(ds, user);
                        }
                      });
            }
          });

  @Override
  public SecurityFilter buildSecurityFilter(DataSource ds, Subject subject) throws Exception {
    String user = subject.getPrincipal();

    if (user == null) {
      logger.error("No username provided");
      // This negated match-all query matches no documents, so a request without a principal sees
      // nothing.
      return new SecurityFilter("-*:*");
    }

    // When the data source does not set securityFilterCache, the default from SlackConfig applies.
    if (ds.getBoolean("securityFilterCache", Boolean.parseBoolean(SlackConfig.SECURITY_FILTER_CACHE_DEFAULT))) {
      return dsFilterCache.get(ds).get(user);
    } else {
      return getFilter(ds, user);
    }
  }

  /**
   * Builds a filter restricting results to the ACLs of the Slack user whose
   * profile email matches the given username, or matching nothing if no such
   * active user exists.
   */
  private SecurityFilter getFilter(DataSource ds, String username) throws ExecutionException {
    logger.info("Generating security filter for datasource={}, user={}", ds.getId(), username);

    Map<String, User> usersMap = dsUserListCache.get(ds);
    User userForFilter = null;

    // The first user whose profile email equals the username, ignoring case, wins, and users
    // without a profile are skipped. If several users share an email, the map's iteration order
    // decides which one is used.
    for (String key : usersMap.keySet()) {
      User user = usersMap.get(key);

      if (user.profile != null && username.equalsIgnoreCase(user.profile.email)) {
        userForFilter = user;
        break;
      }
    }

    StringBuilder filter = new StringBuilder();

    // For a non-guest user with id U1, the filter is "{!terms f=_lw_acl_ss}U1,PUBLIC". For a guest
    // or single-channel guest, it is "{!terms f=_lw_acl_ss}U1". Deleted or unmatched users get the
    // match-nothing filter.
    if (userForFilter != null && !userForFilter.deleted) {
      filter.append("{!terms f=").append(ACL_FIELD).append("}").append(userForFilter.id);
      if (!userForFilter.singleChannelGuest && !userForFilter.guest) {
        filter.append(',').append(PUBLIC_ACL);
      }
    } else {
      logger.info("User {} not found", username);
      filter.append("-*:*");
    }

    return new SecurityFilter(filter.toString());
  }

  private Map<String, User> getUserMap(SlackClient slackClient) {
    return slackClient.getUsers();
  }

  /**
   * Clients already held in clientCache keep being used until they expire after a day without
   * access.
   */
  void setSlackClientProvider(Function<DataSource, SlackClient> slackClientProvider) {
    this.slackClientProvider = slackClientProvider;
  }
}
