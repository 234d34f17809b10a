// Stand-in for the connectors host, which cannot be had here: only what the connector calls.
package com.ixsadex.apollo.pipeline.schema;

import java.lang.annotation.Annotation;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotations that describe a connector's configuration; SchemaGenerator reads them.
 */
public class Annotations {

  /** The configuration class: its type id, title and description. */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface Schema {
    String type();
    String title();
    String description();
  }

  /** New defaults for properties that the host gives every configuration. */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface SchemaPropertyOverrides {
    SchemaPropertyOverride[] values();
  }

  @Retention(RetentionPolicy.RUNTIME)
  public @interface SchemaPropertyOverride {
    String field();
    String defaultValue();
  }

  /** A property; an empty defaultValue means none, and defaultSupplier computes one instead. */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface SchemaProperty {
    String name();
    String title();
    String description() default "";
    String defaultValue() default "";
    boolean required() default false;
    String[] hints() default {};
    Class<?> defaultSupplier() default Void.class;
  }

  /** The field's properties come from the static methods of clazz that return a SchemaProperty. */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface SchemaPropertyRef {
    Class<?> clazz();
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface SchemaPropertyGroups {
    SchemaPropertyGroup[] value();
  }

  @Retention(RetentionPolicy.RUNTIME)
  public @interface SchemaPropertyGroup {
    String label();
    String[] properties();
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface StringProperty {
    int minLength();
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface BooleanProperty {
  }

  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.FIELD)
  public @interface ArrayProperty {
  }

  /** Base of the classes whose static methods declare shared properties. */
  public static class SchemaPropertyRefFactory {
  }

  /**
   * A SchemaProperty made in code. Null strings mean none; the sixth argument is held by no
   * element here.
   */
  public static SchemaProperty newSchemaProperty(final String name, final String title, final String description,
      final String defaultValue, final Class<?> defaultSupplier, Object unused, final boolean required, final String[] hints) {
    return new SchemaProperty() {
      public String name() { return name; }
      public String title() { return title; }
      public String description() { return description == null ? "" : description; }
      public String defaultValue() { return defaultValue == null ? "" : defaultValue; }
      public boolean required() { return required; }
      public String[] hints() { return hints == null ? new String[0] : hints; }
      public Class<?> defaultSupplier() { return defaultSupplier == null ? Void.class : defaultSupplier; }
      public Class<? extends Annotation> annotationType() { return SchemaProperty.class; }
    };
  }
}
