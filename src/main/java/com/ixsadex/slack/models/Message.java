/*
 * Message model holding type, subtype, author, text, hidden flag, timestamp, bot fields, reactions
 * and attachments; both nested types extend Model like the outer class.
 */
package com.ixsadex.slack.models;

import java.util.List;

public class Message extends Model {

  public String type;
  public String subtype;
  public String user;
  public String text;
  public Boolean hidden;
  public String ts;
  
  public String bot_id;
  public String username;
  
  public List<Reaction> reactions;
  
  public List<Attachment> attachments;

  @Override
  public String toString() {
    // Username and reactions are left out here, so they never appear in this string.
    return "Message [type=" + type + ", user=" + user + ", text=" + text + ", ts=" + ts + ", subtype=" + subtype
        + ", hidden=" + hidden + ", bot_id=" + bot_id + ", attachments=" + attachments + ", additionalProperties=" + additionalProperties
        + "]";
  }

  public static class Attachment extends Model {
    public String fallback;

    @Override
    public String toString() {
      return "Attachment [fallback=" + fallback + ", additionalProperties=" + additionalProperties + "]";
    }
    
  }
  
  /**
   * Reaction has no toString override, so it prints through its inherited toString.
   */
  public static class Reaction extends Model {
    public String name;
    public List<String> users;
    public Integer count;
  }
  
}
