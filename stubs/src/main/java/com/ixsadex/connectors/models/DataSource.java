// Stand-in for the connectors host, which cannot be had here: only what the connector calls.
package com.ixsadex.connectors.models;

import java.util.HashMap;
import java.util.Map;

/**
 * A configured data source: an id and its properties. Values may be JSON booleans, numbers and
 * lists, or strings.
 */
public class DataSource {

  private final String id;
  private final Map<String, Object> properties;

  public DataSource(String id, Map<String, Object> properties) {
    this.id = id;
    this.properties = properties == null ? new HashMap<>() : properties;
  }

  public String getId() {
    return id;
  }

  public Object getProperty(String key, Object defaultValue) {
    Object value = properties.get(key);
    return value == null ? defaultValue : value;
  }

  public String getString(String key) {
    Object value = properties.get(key);
    return value == null ? null : value.toString();
  }

  public boolean getBoolean(String key, boolean defaultValue) {
    Object value = properties.get(key);
    return value == null ? defaultValue : Boolean.parseBoolean(value.toString());
  }

  public int getInt(String key, int defaultValue) {
    Object value = properties.get(key);
    return value == null ? defaultValue : Integer.parseInt(value.toString());
  }
}
