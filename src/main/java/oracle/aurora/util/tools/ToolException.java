/*
 * A checked exception that carries only a message saying why a tool failed.
 */
package oracle.aurora.util.tools;

/**
 * A checked failure of a tool, such as a class file it cannot read; the message says what went
 * wrong.
 */
public class ToolException extends Exception {

  public ToolException(String message) {
    super(message);
  }
}
