package com.ixsadex.slack.models;

import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of the Slack models: every JSON key that a model does not name is kept in
 * additionalProperties, so Slack's full JSON reads with a plain ObjectMapper.
 */
public class Model {

  @JsonAnySetter
  public Map<String, Object> additionalProperties = new HashMap<>();
}
