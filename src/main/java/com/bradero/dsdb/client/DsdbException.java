package com.bradero.dsdb.client;

/**
 * The checked exception that every DsdbClient call throws, with a message telling what failed.
 */
public class DsdbException extends Exception {
  private static final long serialVersionUID = 1L;

  public DsdbException(String message) {
    super(message);
  }
}
