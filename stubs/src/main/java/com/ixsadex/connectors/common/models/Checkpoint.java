// Stand-in for the connectors host, which cannot be had here: only what the connector calls.
package com.ixsadex.connectors.common.models;

/**
 * Where an earlier crawl left off; this connector keeps none.
 */
public class Checkpoint {
}
