package com.ixsadex.slack;

/**
 * Thrown when a call to the Slack API cannot be made or its answer cannot be read.
 */
public class SlackApiException extends RuntimeException {

  public SlackApiException(String message, Throwable cause) {
    super(message, cause);
  }
}
