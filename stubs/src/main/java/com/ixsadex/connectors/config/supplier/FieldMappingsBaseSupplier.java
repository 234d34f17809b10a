// Stand-in for the connectors host, which cannot be had here: only what the connector calls.
package com.ixsadex.connectors.config.supplier;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;

import java.util.function.Supplier;

/**
 * Base of the suppliers of a connector's default field mapping; the schema generator calls get()
 * for a property's default value.
 */
public abstract class FieldMappingsBaseSupplier implements Supplier<FieldMappingConfig> {

  public abstract FieldMappingConfig getInitialFieldMapping();

  @Override
  public FieldMappingConfig get() {
    return getInitialFieldMapping();
  }
}
