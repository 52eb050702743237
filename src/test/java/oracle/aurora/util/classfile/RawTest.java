/*
 * Tests the Raw class-file model: reading from streams and byte arrays, the text dump, byte-exact
 * write-back, deep cloning, decoding Code attributes, building a class by hand, and the dump and
 * test_main entry points. Most tests parse the compiled Sample class and reach into its constant
 * pool through find and utf8. Edited bytes are checked by running them with call, which defines
 * them in a fresh class loader and invokes a static method. The helpers share no state, and each
 * test builds its own Raw.Class.
 */
package oracle.aurora.util.classfile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import oracle.aurora.util.tools.ToolException;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RawTest {

  /**
   * JUnit creates a fresh folder before each test and deletes it afterwards; only the test_main
   * test uses it.
   */
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** Compiled by the test build; its class file is the input of most tests. */
  public static class Sample implements Cloneable {

    static final long BIG = 1234567890123L;
    static final double HALF = 0.5;
    /**
     * The backslash and the non-ASCII char let the dump tests check how Utf8 text is escaped.
     */
    static final String TEXT = "a\\b\u0101";

    public static String run(String s) {
      java.util.function.Supplier<String> f = () -> TEXT;
      try {
        return f.get() + Integer.parseInt(s);
      } catch (NumberFormatException ex) {
        return "bad";
      }
    }
  }

  static InputStream sampleStream() {
    // The name resolves relative to this class's package, and a nested class compiles to
    // Outer$Inner.class.
    return RawTest.class.getResourceAsStream("RawTest$Sample.class");
  }

  static byte[] sampleBytes() throws Exception {
    try (InputStream in = sampleStream()) {
      return in.readAllBytes();
    }
  }

  static Raw.Class sample() throws Exception {
    return new Raw.Class(new Raw.RawInput(sampleBytes()));
  }

  /**
   * Captures the dump of c as a string so two parses can be compared exactly.
   */
  static String text(Raw.Class c) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    c.output(new PrintStream(out, true));
    return out.toString();
  }

  /**
   * Casts the entry's info to String, so index must name a Utf8 constant.
   */
  static String utf8(Raw.Class c, int index) {
    return (String) c.constantPool[index].info;
  }

  /**
   * Scans from 1 because slot 0 of the pool is unused, and skips null slots such as the second
   * half of a long or double; the test fails when the text is absent.
   */
  static int find(Raw.Class c, String utf8) {
    for (int x = 1; x < c.poolCount; x++) {
      if (c.constantPool[x] != null && utf8.equals(c.constantPool[x].info)) {
        return x;
      }
    }
    throw new AssertionError(utf8);
  }

  /**
   * Returns the first Code attribute of the first method with this name; names are matched through
   * their Utf8 pool entries.
   */
  static Raw.Attribute code(Raw.Class c, String method) {
    for (Raw.Member m : c.methods) {
      if (utf8(c, m.nameIndex).equals(method)) {
        for (Raw.Attribute a : m.attributes) {
          if (utf8(c, a.nameIndex).equals("Code")) {
            return a;
          }
        }
      }
    }
    throw new AssertionError(method);
  }

  /**
   * Each call defines the bytes in a new loader, so the same class name can be loaded again after
   * an edit; a null name lets the loader take the name from the bytes. The first public method
   * with a matching name is invoked with a null receiver, so it must be static.
   */
  static Object call(byte[] classfile, String method, Object... args) throws Exception {
    java.lang.Class<?> cl = new ClassLoader(RawTest.class.getClassLoader()) {
      java.lang.Class<?> define() {
        return defineClass(null, classfile, 0, classfile.length);
      }
    }.define();
    for (java.lang.reflect.Method m : cl.getMethods()) {
      if (m.getName().equals(method)) {
        return m.invoke(null, args);
      }
    }
    throw new AssertionError(method);
  }

  /**
   * Builds a pool entry directly, so a class can be assembled without parsing.
   */
  static Raw.Constant constant(int tag, Object info) {
    Raw.Constant k = new Raw.Constant();
    k.tag = tag;
    k.info = info;
    return k;
  }

  @Test
  public void readsFromStreamAndBytes() throws Exception {
    Raw.Class c;
    try (InputStream in = sampleStream()) {
      c = new Raw.Class(in);
    }
    assertEquals(0xcafebabe, c.magic);
    Set<Integer> tags = new HashSet<>();
    for (int x = 1; x < c.poolCount; x++) {
      if (c.constantPool[x] != null) {
        tags.add(c.constantPool[x].tag);
        // A long (tag 5) or double (tag 6) fills two pool slots, so the slot after it must stay
        // empty.
        if (c.constantPool[x].tag == 5 || c.constantPool[x].tag == 6) {
          assertNull(c.constantPool[x + 1]);
        }
      }
    }
    assertTrue(tags.toString(),
        tags.containsAll(Arrays.asList(1, 5, 6, 7, 8, 10, 11, 12, 15, 16, 18)));
    // The three fields are BIG, HALF and TEXT; fields[0] is BIG, and its first attribute is its
    // ConstantValue.
    assertEquals(3, c.fieldCount);
    byte[] value = c.fields[0].attributes[0].data;
    // The two ConstantValue bytes form a big-endian pool index. For example, bytes 0 and 12 give
    // (0 << 8) | 12 = 12. The & 0xff keeps a byte such as 0x80 from reading as -128.
    assertEquals(Sample.BIG, c.constantPool[(value[0] & 0xff) << 8 | value[1] & 0xff].info);
    assertTrue(c.methodCount >= 3 && c.attributeCount > 0);
    // Nothing follows the class in the resource, so no trailing bytes are kept.
    assertNull(c.trailing);

    byte[] bytes = sampleBytes();
    // Three extra bytes after the end of the class are kept in trailing and leave the dump
    // unchanged.
    byte[] more = Arrays.copyOf(bytes, bytes.length + 3);
    more[bytes.length] = 7;
    Raw.Class fromBytes = new Raw.Class(new Raw.RawInput(more));
    assertArrayEquals(new byte[] {7, 0, 0}, fromBytes.trailing);
    assertEquals(text(c), text(fromBytes));
  }

  @Test
  public void printsReadableDump() throws Exception {
    Raw.Class c = sample();
    String out = text(c);
    assertTrue(out.startsWith("class \nmagic = cafebabe\nminor version = 0\nmajor version = "));
    int constants = 0;
    for (Raw.Constant k : c.constantPool) {
      constants += k == null ? 0 : 1;
    }
    // Splitting on the per-constant header and subtracting one counts the printed constants; limit
    // -1 keeps a trailing empty piece, and null slots must print nothing.
    assertEquals(constants, out.split("\nconstant \\d+ = tag \\d+ ", -1).length - 1);
    // In the dump the backslash is doubled and U+0101 is written as a backslash-u escape.
    assertTrue(out.contains(" = tag 1 a\\\\b\\u0101\n"));
    // Field entries print their access flags and the pool index of their name, not the name
    // itself.
    assertTrue(out.contains("\nfield 0 = \n  accessFlags = 18\n  name = " + find(c, "BIG")
            + "\n"));
    assertTrue(out.contains("\n  attribute 0 = \n    name = " + find(c, "ConstantValue")
            + "\n    length = 2\n    data = \n      0 "));

    Raw.Attribute a = code(c, "run");
    StringBuilder hex = new StringBuilder("\n    data = \n      ");
    // Rebuilds the expected hex for the first 33 Code bytes. The break after byte 31 puts 32 bytes
    // on a line, so byte 32 opens the second line. Each byte is printed in lowercase hex with no
    // leading zero and is followed by a space.
    for (int x = 0; x < 33; x++) {
      hex.append(Integer.toHexString(a.data[x] & 0xff)).append(x == 31 ? " \n      " : " ");
    }
    assertTrue(out.contains("    length = " + a.length + hex));
  }

  @Test
  public void writesBackAndRunsEdit() throws Exception {
    byte[] bytes = sampleBytes();
    Raw.Class c = sample();
    // An unedited class must write back byte for byte identical to its input.
    assertArrayEquals(bytes, c.classfile());

    c.constantPool[find(c, "bad")].info = "odd";
    byte[] edited = c.classfile();
    // A non-number sends run through the handler and a number through the lambda, so both paths of
    // the edited class are exercised.
    assertEquals("odd", call(edited, "run", "x"));
    assertEquals(Sample.TEXT + 1, call(edited, "run", "1"));
  }

  @Test
  public void copyIsIndependent() throws Exception {
    Raw.Class c = sample();
    byte[] before = c.classfile();
    // Edits to the clone's pool text, interfaces, field flags and method attributes must leave the
    // original's bytes unchanged, so the clone must not share any of these.
    Raw.Class copy = (Raw.Class) c.clone();
    copy.constantPool[find(c, "bad")].info = "odd";
    copy.interfaces[0] = 1;
    copy.fields[0].accessFlags = 0;
    copy.methods[0].attributes[0] = new Raw.Attribute(1, new byte[0]);
    assertArrayEquals(before, c.classfile());
    assertFalse(Arrays.equals(before, copy.classfile()));
  }

  @Test
  public void decodesCodeAttribute() throws Exception {
    Raw.Class c = sample();
    Raw.Attribute a = code(c, "run");
    // The Code attribute's data is parsed on its own; its pool indexes stay unresolved numbers.
    Raw.Code code = new Raw.Code(new Raw.RawInput(a.data));
    assertEquals(1, code.exceptionTableLength);
    Raw.ExceptionTableEntry entry = code.exceptionTable[0];
    assertTrue(entry.startPc < entry.endPc && entry.endPc <= entry.handlerPc);
    // catchType names a Class constant whose info is the Integer index of its Utf8 name.
    int name = (Integer) c.constantPool[entry.catchType].info;
    assertEquals("java/lang/NumberFormatException", utf8(c, name));

    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    // Writing the decoded Code back must reproduce the attribute data exactly.
    code.write(new Raw.RawOutput(new DataOutputStream(bout)));
    assertArrayEquals(a.data, bout.toByteArray());
  }

  @Test
  public void assemblesRunnableClass() throws Exception {
    Raw.Class c = new Raw.Class();
    c.magic = 0xcafebabe;
    c.majorVersion = 49;
    // Slot 0 stays null. Each Class constant (tag 7) holds the Integer index of its Utf8 name, and
    // the String constant at 9 points at the text at 8, which the assertion below shows the method
    // returns.
    c.constantPool = new Raw.Constant[] {null,
      constant(1, "Made"), constant(7, 1), constant(1, "java/lang/Object"), constant(7, 3),
      constant(1, "answer"), constant(1, "()Ljava/lang/String;"), constant(1, "Code"),
      constant(1, "built"), constant(8, 8)};
    // poolCount includes slot 0, so it equals the array length, 10 here.
    c.poolCount = c.constantPool.length;
    c.accessFlags = Raw.JavaConstants.ACC_PUBLIC | Raw.JavaConstants.ACC_SUPER;
    c.thisClass = 2;
    c.superClass = 4;

    ByteArrayOutputStream body = new ByteArrayOutputStream();
    ((Raw.Code) new Raw.Code(1, 0, new byte[] {0x12, 9, (byte) 0xb0}, null, null).clone())
            .write(new Raw.RawOutput(new DataOutputStream(body)));
    // The method is public static so that call can invoke it with a null receiver; its name and
    // descriptor are pool indexes 5 and 6.
    c.methods = new Raw.Member[] {new Raw.Member(Raw.JavaConstants.ACC_PUBLIC
            | Raw.JavaConstants.ACC_STATIC, 5, 6,
            new Raw.Attribute[] {new Raw.Attribute(7, body.toByteArray())})};
    c.methodCount = 1;

    assertEquals("built", call(c.classfile(), "answer"));
  }

  @Test
  public void dumpPrintsAndWrites() throws Exception {
    byte[] bytes = sampleBytes();
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    // dump prints the same text as output and writes the class bytes to the second stream.
    Raw.dump(new ByteArrayInputStream(bytes), new PrintStream(printed, true), bout);
    assertEquals(text(sample()), printed.toString());
    assertArrayEquals(bytes, bout.toByteArray());

    byte[] junk = "not a class file".getBytes("US-ASCII");
    printed.reset();
    bout.reset();
    // Input that fails to parse prints the exception's class name and message and writes nothing.
    Raw.dump(new ByteArrayInputStream(junk), new PrintStream(printed, true), bout);
    assertTrue(printed.toString(), printed.toString().startsWith(ToolException.class.getName()
            + ": unrecognized tag "));
    assertEquals(0, bout.size());
    // A null print stream must not throw, and bad input still writes nothing.
    Raw.dump(new ByteArrayInputStream(junk), null, bout);
    assertEquals(0, bout.size());
  }

  @Test
  public void testMainDumpsFileAndWritesCopy() throws Exception {
    byte[] bytes = sampleBytes();
    Path in = Files.write(tmp.getRoot().toPath().resolve("Sample.class"), bytes);
    Path out = tmp.getRoot().toPath().resolve("Copy.class");
    PrintStream stdout = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // test_main prints to System.out, so a buffer replaces it and finally restores it even if the
    // call throws.
    System.setOut(new PrintStream(printed, true));
    try {
      Raw.test_main(new String[] {in.toString(), out.toString()});
    } finally {
      System.setOut(stdout);
    }
    assertEquals(text(sample()), printed.toString());
    assertArrayEquals(bytes, Files.readAllBytes(out));
  }

  @Test
  public void rejectsBrokenInput() throws Exception {
    // a long at index 1 takes slots 1 and 2; the pool is cut inside the constant at index 3
    byte[] cut = {(byte) 0xca, (byte) 0xfe, (byte) 0xba, (byte) 0xbe, 0, 0, 0, 49, 0, 5,
      5, 0, 0, 0, 0, 0, 0, 0, 1, 1, 0, 9, 'x'};
    // The message gives the pool index of the constant whose bytes ran out.
    ToolException ex = assertThrows(ToolException.class,
        () -> new Raw.Class(new Raw.RawInput(cut)));
    assertTrue(ex.getMessage(), ex.getMessage().startsWith("bad constant at index 3: "));

    ex = assertThrows(ToolException.class,
        () -> new Raw.Attribute(new Raw.RawInput(new byte[] {0, 1, (byte) 0x80, 0, 0, 0})));
    assertTrue(ex.getMessage(), ex.getMessage().startsWith("invalid length -2147483648 "));
  }

  @Test
  public void readsLongByteRunsInChunks() throws Exception {
    byte[] data = new byte[20000];
    for (int x = 0; x < data.length; x++) {
      // x % 251 repeats with a period that divides no power of two, so a byte copied to the wrong
      // offset in a chunked read would show as a mismatch.
      data[x] = (byte) (x % 251);
    }
    // Asking for all but the last byte must return exactly that many, and asking for one more than
    // exists must throw EOFException.
    assertArrayEquals(Arrays.copyOf(data, 19999), new Raw.RawInput(data).bytes(19999));
    assertThrows(EOFException.class, () -> new Raw.RawInput(data).bytes(20001));
  }
}
