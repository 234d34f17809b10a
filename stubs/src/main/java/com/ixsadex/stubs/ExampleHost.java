// Example host: a stand-in for the connectors host program, which cannot be had here. It does the
// host's part for one data-source file and one command, and prints JSON.
package com.ixsadex.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.connectors.common.models.Checkpoint;
import com.ixsadex.connectors.job.ConnectorJob;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.models.JobStatus;
import com.ixsadex.connectors.slack.SlackConnector;
import com.ixsadex.connectors.slack.SlackFetcher;
import com.ixsadex.connectors.slack.SlackType;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ExampleHost {

  private static final ObjectMapper MAPPER = new ObjectMapper().disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);

  @SuppressWarnings("unchecked")
  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.err.println("usage: DATASOURCE.json schema | mapping | suggest INPUT | validate | crawl | filter USER...");
      System.exit(2);
    }
    Map<String, Object> json = MAPPER.readValue(new File(args[0]), Map.class);
    DataSource ds = new DataSource((String) json.get("id"), (Map<String, Object>) json.get("properties"));
    SlackType type = new SlackType();
    switch (args[1]) {
      case "schema":
        print(type.getSchema());
        break;
      case "mapping":
        print(type.getInitialFieldMapping());
        break;
      case "suggest":
        print(type.canHandleInput(args[2]));
        break;
      case "validate":
        List<Map<String, Object>> errors = new ArrayList<>();
        for (ValidationError error : type.validate(ds)) {
          Map<String, Object> line = new LinkedHashMap<>();
          line.put("field", error.getField());
          line.put("code", error.getCode());
          line.put("cause", error.getCause() == null ? null : error.getCause().getMessage());
          errors.add(line);
        }
        print(errors);
        break;
      case "crawl":
        crawl(ds);
        break;
      case "filter":
        SlackConnector connector = new SlackConnector();
        for (int i = 2; i < args.length; i++) {
          System.out.println(args[i] + " " + connector.buildSecurityFilter(ds, new Subject(args[i])).getFilter());
        }
        break;
      default:
        System.err.println("unknown command " + args[1]);
        System.exit(2);
    }
    // The fetcher's pool threads are not daemons.
    System.exit(0);
  }

  /** Prints each document on a line, then the job's end; a line "stop" on standard input stops it. */
  private static void crawl(DataSource ds) throws Exception {
    ConnectorJob job = new ConnectorJob(ds, UUID.randomUUID().toString(),
        doc -> System.out.println(write(doc)));
    SlackFetcher fetcher = new SlackFetcher();
    fetcher.init(job);
    Thread stopButton = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
        for (String line; (line = in.readLine()) != null; ) {
          if ("stop".equals(line.trim())) {
            fetcher.stop();
            return;
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    });
    stopButton.setDaemon(true);
    stopButton.start();
    fetcher.start(new Checkpoint());
    JobStatus status = job.getJobStatus();
    Map<String, Object> end = new LinkedHashMap<>();
    end.put("state", status.getState());
    end.put("counters", status.getCounters());
    end.put("failure", status.getFailure() == null ? null : status.getFailure().toString());
    System.out.println(write(end));
  }

  private static String write(Object value) {
    try {
      return MAPPER.writeValueAsString(value);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static void print(Object value) throws Exception {
    System.out.println(MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(value));
  }
}
