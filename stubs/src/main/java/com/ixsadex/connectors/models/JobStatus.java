// Stand-in for the connectors host, which cannot be had here: only what the connector calls.
package com.ixsadex.connectors.models;

import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The state of one job, and its counters; the fetcher's threads update it at once.
 */
public class JobStatus {

  public enum State { STARTING, RUNNING, STOPPING, STOPPED, FINISHED, FAILED }

  private volatile State state;
  private volatile Throwable failure;
  private final Map<String, AtomicLong> counters = new ConcurrentHashMap<>();

  public void starting() {
    state = State.STARTING;
  }

  public void running() {
    state = State.RUNNING;
  }

  public void failed(Throwable t) {
    failure = t;
    state = State.FAILED;
  }

  public void end(State endState) {
    state = endState;
  }

  public void setState(State newState) {
    state = newState;
  }

  public void incrementCounter(String name) {
    counters.computeIfAbsent(name, k -> new AtomicLong()).incrementAndGet();
  }

  public State getState() {
    return state;
  }

  public Throwable getFailure() {
    return failure;
  }

  public Map<String, Long> getCounters() {
    Map<String, Long> copy = new TreeMap<>();
    counters.forEach((k, v) -> copy.put(k, v.get()));
    return copy;
  }
}
