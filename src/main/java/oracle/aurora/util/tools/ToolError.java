/*
 * An unchecked Error that hands both its message and the exception that caused it to the
 * superclass.
 */
package oracle.aurora.util.tools;

/**
 * An unchecked internal failure of a tool, keeping the exception that caused it.
 */
public class ToolError extends Error {

  public ToolError(Throwable cause, String message) {
    super(message, cause);
  }
}
