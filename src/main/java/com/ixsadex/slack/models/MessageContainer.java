/*
 * Shared base for channels, groups and IMs, holding the common id.
 */
package com.ixsadex.slack.models;

import com.google.common.base.Function;

public class MessageContainer extends Model {

  public String id;
  
  /**
   * Guava function mapping a container to its id; a null input throws NullPointerException.
   */
  public static Function<MessageContainer, String> ID_FUNCTION = new Function<MessageContainer, String>() {
    @Override
    public String apply(MessageContainer input) {
      return input.id;
    };
  };
}
