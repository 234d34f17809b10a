// Stand-in for the connectors host, which cannot be had here: only what the connector calls.
package com.ixsadex.connectors.exception;

public class ConnectorException extends Exception {

  public ConnectorException(String message) {
    super(message);
  }

  public ConnectorException(String message, Throwable cause) {
    super(message, cause);
  }
}
