// Stand-in for the connectors host, which cannot be had here: only what the connector calls.
package com.ixsadex.connectors.config;

/**
 * Properties that the host shares between connectors; none here.
 */
public class CommonSchemaPropertyMetadata {
}
