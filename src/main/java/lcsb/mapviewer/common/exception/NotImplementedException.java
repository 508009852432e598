/*
 * An unchecked exception, so callers need not declare it; it has only the default constructor and
 * carries no message.
 */
package lcsb.mapviewer.common.exception;

/**
 * Thrown by methods that are declared but have no implementation.
 */
public class NotImplementedException extends RuntimeException {
  private static final long serialVersionUID = 1L;
}
