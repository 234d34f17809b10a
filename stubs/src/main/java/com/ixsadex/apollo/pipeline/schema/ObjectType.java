// Stand-in for the connectors host, which cannot be had here: only what the connector calls.
package com.ixsadex.apollo.pipeline.schema;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A node of a JSON schema: an object with its properties and groups, or one property of it.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class ObjectType {

  public String type;
  public String title;
  public String description;
  @JsonProperty("default")
  public Object defaultValue;
  public Integer minLength;
  public List<String> hints = new ArrayList<>();
  public List<String> required = new ArrayList<>();
  public Map<String, ObjectType> properties = new LinkedHashMap<>();
  /** Each group: its label, and the names of its properties. */
  public Map<String, List<String>> propertyGroups = new LinkedHashMap<>();
}
