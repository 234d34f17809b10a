/*
 * Declares the initial_mapping schema property, with an advanced hint, that SlackConfig's
 * initialFieldMapping field references; it names FieldMappingsSlackDefaultSupplier, which builds
 * the Slack rule list.
 */
package com.ixsadex.connectors.slack.config;

import com.ixsadex.apollo.pipeline.schema.Annotations;
import com.ixsadex.connectors.slack.config.supplier.FieldMappingsSlackDefaultSupplier;

public class SlackCommonProps extends Annotations.SchemaPropertyRefFactory {

  public static Annotations.SchemaProperty getInitialFieldMapping() {
    return Annotations.newSchemaProperty("initial_mapping", "Initial field mapping",
        "Provides mapping of fields before documents are sent to an index pipeline.", null,
        FieldMappingsSlackDefaultSupplier.class, null, false, new String[]{"advanced"});
  }
}
