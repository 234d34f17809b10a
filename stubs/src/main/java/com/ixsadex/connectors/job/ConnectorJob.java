// Stand-in for the connectors host, which cannot be had here: only what the connector calls.
package com.ixsadex.connectors.job;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;

import java.util.Collections;
import java.util.Map;
import java.util.function.Consumer;

/**
 * One crawl of a data source: its status, its pipeline context, and where its documents go.
 */
public class ConnectorJob {

  private final DataSource dataSource;
  private final JobStatus jobStatus = new JobStatus();
  private final PipelineContext pipelineContext;
  private final Consumer<PipelineDocument> documents;

  public ConnectorJob(DataSource dataSource, String batchId, Consumer<PipelineDocument> documents) {
    this.dataSource = dataSource;
    this.pipelineContext = new PipelineContext(Collections.singletonMap("batch_id", batchId));
    this.documents = documents;
  }

  public DataSource getDataSource() {
    return dataSource;
  }

  public JobStatus getJobStatus() {
    return jobStatus;
  }

  public PipelineContext getPipelineContext() {
    return pipelineContext;
  }

  /** Hands a document to the host. */
  public void process(PipelineDocument doc) {
    documents.accept(doc);
  }

  public static class PipelineContext {
    private final Map<String, Object> values;

    PipelineContext(Map<String, Object> values) {
      this.values = values;
    }

    public String getString(String key) {
      Object value = values.get(key);
      return value == null ? null : value.toString();
    }
  }
}
