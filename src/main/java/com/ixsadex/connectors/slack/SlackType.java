/*
 * Describes the Slack data source type: its labels, how input is recognised, the default field
 * mapping, the config schema, and validation. Validation runs the base checks first and calls
 * Slack only if they pass and verify_access is on. getSlackClient is the static factory that both
 * reachabilityCheck and SlackFetcher.init use to build a configured client.
 */
package com.ixsadex.connectors.slack;

import com.ixsadex.apollo.pipeline.index.config.transform.FieldMappingConfig;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.pipeline.schema.SchemaGenerator;
import com.ixsadex.apollo.pipeline.schema.validation.ValidationError;
import com.ixsadex.connectors.common.models.DataSourceType;
import com.ixsadex.connectors.models.DataSource;
import com.ixsadex.connectors.slack.config.SlackConfig;
import com.ixsadex.connectors.slack.config.supplier.FieldMappingsSlackDefaultSupplier;
import com.ixsadex.connectors.suggester.Suggester;
import com.ixsadex.slack.SlackApiException;
import com.ixsadex.slack.SlackClient;

import java.util.List;

public class SlackType extends DataSourceType {

  public SlackType() {
    super("Social", "Connects to a Slack web service.", "Slack");
  }

  @Override
  protected void addConnectorSpecificSchema() {
    return;
  }

  @Override
  public boolean canHandleInput(String input) {
    return Suggester.DataSourceSuggestionChecker.SLACK.test(input);
  }

  @Override
  public DataSource suggestDSConfig(String input, String dataSourceType) {
    // Always returns null, so no data source config is ever suggested from input.
    return null;
  }

  @Override
  public FieldMappingConfig getInitialFieldMapping() {
    return new FieldMappingsSlackDefaultSupplier().getInitialFieldMapping();
  }

  @Override
  public List<ValidationError> validate(DataSource ds) {
    List<ValidationError> errors = super.validate(ds);
    if (!errors.isEmpty()) {
      return errors;
    }

    // Defaults to true, so validation makes a live API call unless it is turned off.
    boolean verifyAccess = ds.getBoolean("verify_access", true);
    if (verifyAccess) {
      reachabilityCheck(ds, errors);
    }

    return errors;
  }

  protected void reachabilityCheck(DataSource ds, List<ValidationError> errors) {
    SlackClient client = getSlackClient(ds);
    try {
      // The team URL call is used only as a probe. A SlackApiException is reported as a
      // value.not.allowed error on the token field.
      client.getTeamUrl();
    } catch (SlackApiException e) {
      errors.add(new ValidationError("token", client.getToken(), "value.not.allowed", e));
    }
  }

  public static SlackClient getSlackClient(DataSource ds)  {
    String token = ds.getString("token");
    // Politeness defaults to on and the throttle interval to 1000, and both are handed to the
    // client unchanged.
    boolean politeness = ds.getBoolean("politeness", true);
    int throttleInterval = ds.getInt("throttle_interval", 1000);

    SlackClient client = new SlackClient(token);
    client.setPoliteness(politeness);
    client.setThrottleInterval(throttleInterval);
    // An optional api_url points the client at another endpoint, such as a local stand-in.
    String apiUrl = ds.getString("api_url");
    if (apiUrl != null) {
      client.setBaseURL(apiUrl);
    }
    return client;
  }

  @Override
  public ObjectType getSchema() {
    return SchemaGenerator.processObject(SlackConfig.class);
  }
}
