/*
 * User model whose keys tz, tz_label, real_name, is_restricted and is_ultra_restricted are bound
 * by Jackson onto readable field names; ID_FUNCTION extracts the id.
 */
package com.ixsadex.slack.models;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Function;

public class User extends Model {

  public String id;
  public boolean deleted;
  public String name;
  
  @JsonProperty("tz")
  public String timezone;
  
  @JsonProperty("tz_label")
  public String timezoneLabel;
  
  @JsonProperty("real_name")
  public String realName;
  
  public Profile profile;
  
  /**
   * Both restriction flags are primitives, so an absent key leaves them false.
   */
  @JsonProperty("is_restricted")
  public boolean guest;
  
  @JsonProperty("is_ultra_restricted")
  public boolean singleChannelGuest;
  
  @Override
  public String toString() {
    return "User [id=" + id + ", name=" + name + ", realName=" + realName + ", additionalProperties=" + additionalProperties + "]";
  }
  
  /**
   * Same id-extracting Guava function as MessageContainer's, typed for User; null input throws
   * NullPointerException.
   */
  public static Function<User, String> ID_FUNCTION = new Function<User, String>() {
    @Override
    public String apply(User input) {
      return input.id;
    };
  };
}
