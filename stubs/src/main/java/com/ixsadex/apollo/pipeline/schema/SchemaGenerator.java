// Stand-in for the connectors host, which cannot be had here: only what the connector calls.
package com.ixsadex.apollo.pipeline.schema;

import com.ixsadex.connectors.config.BaseProps;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Supplier;

/**
 * Makes a configuration class's schema from its annotations.
 */
public class SchemaGenerator {

  public static ObjectType processObject(Class<?> clazz) {
    ObjectType object = new ObjectType();
    Annotations.Schema schema = clazz.getAnnotation(Annotations.Schema.class);
    object.type = schema == null ? "object" : schema.type();
    if (schema != null) {
      object.title = schema.title();
      object.description = schema.description();
    }
    Annotations.SchemaPropertyOverrides overrides = clazz.getAnnotation(Annotations.SchemaPropertyOverrides.class);
    if (overrides != null) {
      for (Annotations.SchemaPropertyOverride override : overrides.values()) {
        ObjectType property = new ObjectType();
        property.type = "string";
        property.defaultValue = override.defaultValue();
        object.properties.put(override.field(), property);
      }
    }
    for (Field field : clazz.getDeclaredFields()) {
      if (field.isSynthetic() || Modifier.isStatic(field.getModifiers())) {
        continue;
      }
      Annotations.SchemaProperty property = field.getAnnotation(Annotations.SchemaProperty.class);
      if (property != null) {
        addProperty(object, property, field);
      }
      Annotations.SchemaPropertyRef ref = field.getAnnotation(Annotations.SchemaPropertyRef.class);
      if (ref != null) {
        for (Method method : ref.clazz().getMethods()) {
          if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == Annotations.SchemaProperty.class) {
            addProperty(object, (Annotations.SchemaProperty) invoke(method), field);
          }
        }
      }
      if (BaseProps.class.isAssignableFrom(field.getType())) {
        object.properties.put(field.getName(), processObject(field.getType()));
      }
    }
    Annotations.SchemaPropertyGroups groups = clazz.getAnnotation(Annotations.SchemaPropertyGroups.class);
    if (groups != null) {
      for (Annotations.SchemaPropertyGroup group : groups.value()) {
        object.propertyGroups.put(group.label(), Arrays.asList(group.properties()));
      }
    }
    return object;
  }

  private static void addProperty(ObjectType object, Annotations.SchemaProperty annotation, Field field) {
    ObjectType property = new ObjectType();
    property.type = typeOf(field.getType());
    property.title = annotation.title();
    property.description = annotation.description();
    property.hints.addAll(Arrays.asList(annotation.hints()));
    if (annotation.defaultSupplier() != Void.class) {
      property.defaultValue = ((Supplier<?>) newInstance(annotation.defaultSupplier())).get();
    } else if (!annotation.defaultValue().isEmpty()) {
      property.defaultValue = typedValue(property.type, annotation.defaultValue());
    }
    Annotations.StringProperty string = field.getAnnotation(Annotations.StringProperty.class);
    if (string != null) {
      property.minLength = string.minLength();
    }
    if (annotation.required()) {
      object.required.add(annotation.name());
    }
    object.properties.put(annotation.name(), property);
  }

  private static String typeOf(Class<?> type) {
    if (type == String.class) {
      return "string";
    } else if (type == Boolean.class || type == boolean.class) {
      return "boolean";
    } else if (type == Integer.class || type == int.class || type == Long.class || type == long.class) {
      return "integer";
    } else if (Collection.class.isAssignableFrom(type) || type.isArray()) {
      return "array";
    }
    return "object";
  }

  private static Object typedValue(String type, String value) {
    if ("boolean".equals(type)) {
      return Boolean.valueOf(value);
    } else if ("integer".equals(type)) {
      return Long.valueOf(value);
    }
    return value;
  }

  private static Object invoke(Method method) {
    try {
      return method.invoke(null);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot call " + method, e);
    }
  }

  private static Object newInstance(Class<?> clazz) {
    try {
      return clazz.getDeclaredConstructor().newInstance();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("Cannot make " + clazz, e);
    }
  }
}
