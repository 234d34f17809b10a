package com.ixsadex.slack.models;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class Profile extends Model {

  public String email;

  @JsonProperty("real_name")
  public String realName;

  public String title;
  public String phone;
  public String skype;

  /**
   * The ids of the channels a guest may see, from the profile's guest_channels key; null when
   * the key is absent.
   */
  @SuppressWarnings("unchecked")
  public List<String> getGuestChannels() {
    return (List<String>) additionalProperties.get("guest_channels");
  }
}
