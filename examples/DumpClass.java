/*
 * Passes the command-line arguments to Raw.test_main, which dumps a class file and optionally
 * writes a copy.
 */
import oracle.aurora.util.classfile.Raw;

/**
 * Prints the raw structure of a class file and, given a second file name, writes the class back
 * to it: java -cp target/classes examples/DumpClass.java Some.class [Copy.class]
 */
public class DumpClass {

  public static void main(String[] argv) {
    Raw.test_main(argv);
  }
}
