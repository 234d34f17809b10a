// Stand-in for the connectors host, which cannot be had here: only what the connector calls.
package com.ixsadex.apollo.common.pipeline;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A document on its way to the index, or a delete-by-query. Every field holds a list of values.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class PipelineDocument {

  private String id;
  private String deleteByQuery;
  private Boolean deleteByQueryFlag;
  private final Map<String, List<Object>> fields = new LinkedHashMap<>();

  public static PipelineDocument newDocument(String id) {
    PipelineDocument doc = new PipelineDocument();
    doc.id = id;
    return doc;
  }

  /** The second argument is held as given; this stand-in does not read it. */
  public static PipelineDocument newDeleteByQuery(String query, boolean flag) {
    PipelineDocument doc = new PipelineDocument();
    doc.deleteByQuery = query;
    doc.deleteByQueryFlag = flag;
    return doc;
  }

  /** Replaces the field's values with this one. */
  public void setField(String name, Object value) {
    List<Object> values = new ArrayList<>();
    values.add(value);
    fields.put(name, values);
  }

  /** Replaces the field's values with these. */
  public void setFields(String name, Collection<?> values) {
    fields.put(name, new ArrayList<>(values));
  }

  /** Adds a value after the field's existing ones. */
  public void addField(String name, Object value) {
    fields.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
  }

  public String getId() {
    return id;
  }

  public String getDeleteByQuery() {
    return deleteByQuery;
  }

  public Boolean getDeleteByQueryFlag() {
    return deleteByQueryFlag;
  }

  public Map<String, List<Object>> getFields() {
    return fields;
  }
}
