// Stand-in for the connectors host, which cannot be had here: only what the connector calls.
package com.ixsadex.apollo.pipeline.schema.validation;

/**
 * One problem found in a data source's configuration.
 */
public class ValidationError {

  private final String field;
  private final Object value;
  private final String code;
  private final Throwable cause;

  public ValidationError(String field, Object value, String code, Throwable cause) {
    this.field = field;
    this.value = value;
    this.code = code;
    this.cause = cause;
  }

  public String getField() {
    return field;
  }

  public Object getValue() {
    return value;
  }

  public String getCode() {
    return code;
  }

  public Throwable getCause() {
    return cause;
  }
}
