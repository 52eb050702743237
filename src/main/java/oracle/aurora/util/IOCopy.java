/*
 * Wraps any input stream in a BufferedInputStream that reads the same bytes; the helper holds no
 * state of its own.
 */
package oracle.aurora.util;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * Stream helpers.
 */
public class IOCopy {

  public IOCopy() {
  }

  /**
   * Returns a buffered stream over the same bytes as in.
   */
  public InputStream toBuffered(InputStream in) {
    return new BufferedInputStream(in);
  }
}
