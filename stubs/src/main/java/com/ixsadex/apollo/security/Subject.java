// Stand-in for the connectors host, which cannot be had here: only what the connector calls.
package com.ixsadex.apollo.security;

/**
 * The user a query runs for.
 */
public class Subject {

  private final String principal;

  public Subject(String principal) {
    this.principal = principal;
  }

  /** The user name; null when the query has none. */
  public String getPrincipal() {
    return principal;
  }
}
