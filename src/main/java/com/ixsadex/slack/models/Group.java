/*
 * Group reuses every Channel field and differs only in its toString label.
 */
package com.ixsadex.slack.models;

public class Group extends Channel {

  @Override
  public String toString() {
    return "Group [id=" + id + ", name=" + name + ", additionalProperties=" + additionalProperties + "]";
  }
}
