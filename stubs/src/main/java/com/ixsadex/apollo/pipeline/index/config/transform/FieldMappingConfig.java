// Stand-in for the connectors host, which cannot be had here: only what the connector calls.
package com.ixsadex.apollo.pipeline.index.config.transform;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * A named list of field-mapping rules.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FieldMappingConfig {

  public final String name;
  public final List<FieldMappingRule> rules;
  /** Held as given; this stand-in does not read it. */
  public final Object options;

  public FieldMappingConfig(String name, List<FieldMappingRule> rules, Object options) {
    this.name = name;
    this.rules = rules;
    this.options = options;
  }
}
