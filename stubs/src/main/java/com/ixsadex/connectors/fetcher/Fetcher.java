// Stand-in for the connectors host, which cannot be had here: only what the connector calls.
package com.ixsadex.connectors.fetcher;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.connectors.common.models.Checkpoint;
import com.ixsadex.connectors.exception.ConnectorException;
import com.ixsadex.connectors.job.ConnectorJob;

/**
 * Base of the fetchers; the host calls init, then start, and stop from its stop button.
 */
public class Fetcher {

  protected ConnectorJob job;

  public void init(ConnectorJob job) throws ConnectorException {
    this.job = job;
  }

  public void start(Checkpoint lastCheckpoint) throws ConnectorException {
  }

  public void stop() throws ConnectorException {
  }

  /** Records how long the document took to fetch, in nanoseconds. */
  protected void addFetchTimeField(PipelineDocument doc, long nanos) {
    doc.setField("fetch_time_ns", nanos);
  }
}
