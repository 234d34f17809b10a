// Stand-in for the connectors host, which cannot be had here: only what the connector calls.
package com.ixsadex.connectors.config;

/**
 * Base of a connector's properties class; the schema generator makes it a nested object.
 */
public class BaseProps {
}
