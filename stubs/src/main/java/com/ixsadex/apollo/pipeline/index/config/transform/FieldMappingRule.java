// Stand-in for the connectors host, which cannot be had here: only what the connector calls.
package com.ixsadex.apollo.pipeline.index.config.transform;

/**
 * One field-mapping rule: what to do with a source field, and its target name.
 */
public class FieldMappingRule {

  public enum Operation { MOVE }

  public final String source;
  public final String target;
  public final Operation operation;

  public FieldMappingRule(String source, String target, Operation operation) {
    this.source = source;
    this.target = target;
    this.operation = operation;
  }
}
