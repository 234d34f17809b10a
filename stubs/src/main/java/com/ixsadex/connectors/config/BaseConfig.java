// Stand-in for the connectors host, which cannot be had here: only what the connector calls.
package com.ixsadex.connectors.config;

/**
 * Base of a connector's configuration class, whose properties the schema describes.
 */
public abstract class BaseConfig {

  public abstract BaseProps getProperties();
}
