/*
 * Direct-message container identified by its id and one user field; toString prints both.
 */
package com.ixsadex.slack.models;

public class IM extends MessageContainer {

  public String user;

  @Override
  public String toString() {
    return "IM [id=" + id + ", user=" + user + ", additionalProperties=" + additionalProperties + "]";
  }
}
