// Stand-in for the connectors host, which cannot be had here: only what the connector calls.
package com.ixsadex.connectors;

import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.fusion.connector.plugin.api.security.SecurityFilter;

/**
 * Base of the connectors that trim query results to what a user may see.
 */
public abstract class Connector {

  public abstract SecurityFilter buildSecurityFilter(DataSource ds, Subject subject) throws Exception;
}
