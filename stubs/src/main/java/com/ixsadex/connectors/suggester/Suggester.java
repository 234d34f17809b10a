// Stand-in for the connectors host, which cannot be had here: only what the connector calls.
package com.ixsadex.connectors.suggester;

import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Tells which data source type an address a user typed belongs to.
 */
public class Suggester {

  public static class DataSourceSuggestionChecker {

    private static final Pattern SLACK_ADDRESS = Pattern.compile("(?i)(https?://)?[a-z0-9][a-z0-9-]*\\.slack\\.com(/.*)?");

    /** True for a Slack workspace address such as https://myteam.slack.com. */
    public static final Predicate<String> SLACK = input -> input != null && SLACK_ADDRESS.matcher(input.trim()).matches();
  }
}
