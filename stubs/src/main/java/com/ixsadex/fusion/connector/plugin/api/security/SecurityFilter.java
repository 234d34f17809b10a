// Stand-in for the connectors host, which cannot be had here: only what the connector calls.
package com.ixsadex.fusion.connector.plugin.api.security;

/**
 * A filter query that the host adds to a user's queries.
 */
public class SecurityFilter {

  private final String filter;

  public SecurityFilter(String filter) {
    this.filter = filter;
  }

  public String getFilter() {
    return filter;
  }
}
