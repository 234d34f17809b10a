/*
 * Channel model: a message container adding a name and member ids; toString omits members.
 */
package com.ixsadex.slack.models;

import java.util.List;

public class Channel extends MessageContainer {

  public List<String> members;
  public String name;

  @Override
  public String toString() {
    return "Channel [id=" + id + ", name=" + name + ", additionalProperties=" + additionalProperties + "]";
  }
}
