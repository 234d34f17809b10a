// Stand-in for the connectors host, which cannot be had here: only what the connector calls.
package com.ixsadex.connectors.common.models;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.connectors.models.DataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Base of a data source type: its schema, default field mapping, suggestions and validation.
 */
public abstract class DataSourceType {

  /** The host shows the category, description and title; nothing in this stand-in reads them. */
  protected DataSourceType(String category, String description, String title) {
  }

  protected abstract void addConnectorSpecificSchema();

  public abstract boolean canHandleInput(String input);

  public abstract DataSource suggestDSConfig(String input, String dataSourceType);

  public abstract FieldMappingConfig getInitialFieldMapping();

  public abstract ObjectType getSchema();

  /**
   * Checks the data source's properties against the schema's nested "properties" object: each
   * required one must be set, and a string no shorter than its minLength.
   */
  public List<ValidationError> validate(DataSource ds) {
    List<ValidationError> errors = new ArrayList<>();
    ObjectType props = getSchema().properties.get("properties");
    for (Map.Entry<String, ObjectType> entry : props.properties.entrySet()) {
      String name = entry.getKey();
      Object value = ds.getProperty(name, null);
      Integer minLength = entry.getValue().minLength;
      if (value == null) {
        if (props.required.contains(name)) {
          errors.add(new ValidationError(name, null, "value.required", null));
        }
      } else if (minLength != null && value.toString().length() < minLength) {
        errors.add(new ValidationError(name, value, "value.too.short", null));
      }
    }
    return errors;
  }
}
