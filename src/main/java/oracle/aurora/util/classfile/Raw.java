/*
 * Reads a Java class file into mutable structures with public fields, prints them as an indented
 * text dump, and writes them back as class file bytes. Parsing runs through RawInput, whose
 * u1/u2/u4 read big-endian unsigned bytes and shorts and signed ints. Class reads the header,
 * constant pool, interfaces, fields, methods and attributes in file order, handing each item to
 * the Constant, Member and Attribute constructors. Each structure prints itself through a shared
 * FmtOutput, whose indent level push and pop adjust, and has a write method that emits the same
 * layout through RawOutput. Attribute bodies stay as raw bytes; Code and ExceptionTableEntry read
 * and write a code attribute's body when given one. dump ties these together: it parses a stream,
 * then prints it, writes it back, or both.
 */
package oracle.aurora.util.classfile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import oracle.aurora.util.IOCopy;
import oracle.aurora.util.tools.ToolError;
import oracle.aurora.util.tools.ToolException;

public class Raw {

  /**
   * Implemented by every structure that can print itself, and the implementer chooses how the name
   * appears: Pair prints "name = [a,b]" on one line, while Member prints the name and then nested
   * lines one level deeper.
   */
  interface Fmt {

    public void output(String name, FmtOutput f);
  }

  /**
   * Text sink for dumps. level is the current nesting depth, and each output line is prefixed by
   * two spaces per level, so callers must pair each push with a pop or later lines stay indented.
   */
  public static class FmtOutput {

    PrintStream writer;
    int level = 0;

    public FmtOutput(PrintStream writer) {
      this.writer = writer;
    }

    void push() {
      level++;
    }

    void pop() {
      level--;
    }

    void indent() {
      for (int x = 0; x < level; x++) {
        writer.print("  ");
      }
    }

    void out(String name) {
      indent();
      writer.println(name);
    }

    void out(String name, String value) {
      indent();
      StringBuffer buf = new StringBuffer();
      for (int xChar = 0; xChar < value.length(); xChar++) {
        char c = value.charAt(xChar);
        if (c == '\\') {
          buf.append('\\').append('\\');
        } else if (c <= '\377') {
          buf.append(c);
        } else {
          buf.append("\\u");
          String hex = Integer.toHexString(c);
          if (hex.length() == 3) {
            hex = "0" + hex;
          }
          buf.append(hex);
        }
      }
      writer.println(name + " = " + buf);
    }

    void outHex(String name, int x) {
      out(name, Integer.toHexString(x));
    }

    void out(String name, int x) {
      out(name, Integer.toString(x));
    }

    /**
     * Hands control to the structure, which prints its own header and children starting at the
     * current level.
     */
    void out(String name, Fmt f) {
      f.output(name, this);
    }

    /**
     * Byte arrays get the hex block layout, and anything else prints through toString.
     */
    void outObject(String name, Object obj) {
      if (obj instanceof byte[]) {
        out(name, (byte[]) obj);
      } else {
        out(name, obj.toString());
      }
    }

    /**
     * Prints the name with an empty value, then the bytes as lowercase hex one level deeper, 32
     * per line, each followed by a space. Masking with 0377 maps signed bytes to 0..255, so -1
     * prints as "ff", and no leading zero is added, so 10 prints as "a". 70 bytes give two full
     * lines and a third line with 6 values; an empty array prints only the header.
     */
    void out(String name, byte[] bytes) {
      out(name, "");
      push();
      StringBuffer accum = new StringBuffer();
      for (int x = 0; x < bytes.length; x++) {
        accum.append(Integer.toHexString(bytes[x] & 0377));
        accum.append(" ");
        // Index 31 is the last one in each 32-byte row, so the row is flushed after its 32nd
        // value.
        if ((x % 32) == 31) {
          indent();
          writer.println(accum.toString());
          accum = new StringBuffer();
        }
      }
      // Flushes the partial last row. It is skipped when the length is a multiple of 32 because
      // the loop has already printed that row.
      if ((bytes.length % 32) != 0) {
        indent();
        writer.println(accum.toString());
      }
      pop();
    }
  }

  /**
   * Implemented by structures that serialize themselves in class file layout through RawOutput.
   */
  public interface Write {

    public void write(RawOutput rout) throws IOException;
  }

  /**
   * Writes class file values through a DataOutputStream, which emits big-endian values as the
   * class file format uses.
   */
  public static class RawOutput {

    DataOutputStream dout;

    public RawOutput(DataOutputStream dout) {
      this.dout = dout;
    }

    public DataOutputStream stream() {
      return dout;
    }

    /**
     * writeByte keeps only the low 8 bits and writeShort only the low 16, so out-of-range values
     * are truncated rather than rejected; for example, u2(0x12345) writes 0x2345.
     */
    public void u1(int n) throws IOException {
      dout.writeByte(n);
    }

    public void u2(int n) throws IOException {
      dout.writeShort(n);
    }

    public void u4(int n) throws IOException {
      dout.writeInt(n);
    }

    /**
     * Lets a caller write any Write structure in sequence with raw values on the same stream.
     */
    public void write(Write v) throws IOException {
      v.write(this);
    }

    public void write(byte[] bytes) throws IOException {
      dout.write(bytes);
    }
  }

  /**
   * Holds two ints. Constant pool entries that carry two indexes use it, and so do method handles,
   * whose first value is a one-byte kind.
   */
  static public class Pair implements Fmt, Write {

    public int first;
    public int second;

    public Pair() {
    }

    public Pair(int first, int second) {
      this.first = first;
      this.second = second;
    }

    public void output(String name, FmtOutput f) {
      f.out(name, toString());
    }

    /**
     * Always writes two u2 values. Method handle constants need a u1 first value, so
     * Constant.write writes those by hand instead of calling this.
     */
    public void write(RawOutput rout) throws IOException {
      rout.u2(first);
      rout.u2(second);
    }

    public String toString() {
      return "[" + first + "," + second + "]";
    }

    /**
     * Consistent with equals, since both use only first and second; for example, [3,5] hashes to 3
     * + 1280 = 1283. Different pairs can collide, such as [256,0] and [0,1].
     */
    public int hashCode() {
      return first + (second << 8);
    }

    public boolean equals(Object other) {
      return (other instanceof Pair)
              && (this.first == ((Pair) other).first)
              && (this.second == ((Pair) other).second);
    }
  }

  /**
   * One constant pool entry. tag selects the type of info, which is a boxed Long, Double, Integer
   * or Float, an Integer pool index, a Pair of values, or a String for UTF8. Implementing
   * JavaConstants brings the tag names into scope.
   */
  public static class Constant implements JavaConstants, Fmt, Write, Cloneable {

    public int tag;
    public Object info;

    public Constant() {
    }

    /**
     * Reads the tag byte, then exactly as many bytes as that tag's layout needs, leaving the
     * stream at the next entry. A tag with no case, including CONSTANT_ERROR, raises ToolException
     * naming the input.
     */
    public Constant(RawInput rin) throws IOException, ToolException {
      tag = rin.u1();
      // Numeric constants are read straight from the DataInputStream because RawInput has no
      // 8-byte or floating-point readers; all of these values are big-endian, like the class file.
      DataInputStream in = rin.din;

      switch (tag) {
        case CONSTANT_LONG:
        case CONSTANT_DOUBLE: // 2 64-bit things
        case CONSTANT_INTEGER:
        case CONSTANT_FLOAT: {
          if (tag == CONSTANT_LONG) {
            info = new Long(in.readLong());
          } else if (tag == CONSTANT_DOUBLE) {
            info = new Double(in.readDouble());
          } else if (tag == CONSTANT_INTEGER) {
            info = new Integer(in.readInt());
          } else {
            info = new Float(in.readFloat());
          }

          break;
        }

        case CONSTANT_CLASS:
        case CONSTANT_STRING:
        case CONSTANT_METHODTYPE:
        case CONSTANT_MODULE:
        case CONSTANT_PACKAGE: {
          // A single u2 pool index, stored as an Integer.
          info = new Integer(rin.u2());
          break;
        }

        case CONSTANT_FIELD:
        case CONSTANT_METHOD:
        case CONSTANT_INTERFACEMETHOD:
        case CONSTANT_NAMEANDTYPE:
        case CONSTANT_DYNAMIC:
        case CONSTANT_INVOKEDYNAMIC: {
          int first = rin.u2();
          int second = rin.u2();
          info = new Pair(first, second);
          break;
        }

        case CONSTANT_UTF8:
          // readUTF consumes a u2 byte length and then decodes modified UTF-8, the encoding the
          // class file uses for this tag.
          info = in.readUTF();
          break;

        case CONSTANT_METHODHANDLE: {
          // A method handle is a one-byte reference kind followed by a u2 index, both kept in a
          // Pair.
          int first = rin.u1();
          int second = rin.u2();
          info = new Pair(first, second);
          break;
        } // CONSTANT_METHODHANDLE

        default:
          throw new ToolException("unrecognized tag " + tag + " in " + rin);
      }
    }

    public void output(String name, FmtOutput f) {
      f.out(name, toString());

    }

    /**
     * Writes back the layout that the reading constructor consumed, so a parsed constant
     * round-trips byte for byte. CONSTANT_ERROR writes only its tag byte.
     */
    public void write(RawOutput rout) throws IOException {
      rout.u1(tag);
      switch (tag) {
        case CONSTANT_ERROR:
          break;

        case CONSTANT_LONG:
          rout.stream().writeLong(((Long) info).longValue());
          break;

        case CONSTANT_DOUBLE:
          rout.stream().writeDouble(((Double) info).doubleValue());
          break;

        case CONSTANT_INTEGER:
          rout.stream().writeInt(((Integer) info).intValue());
          break;

        case CONSTANT_FLOAT:
          rout.stream().writeFloat(((Float) info).floatValue());
          break;

        case CONSTANT_CLASS:
        case CONSTANT_STRING:
        case CONSTANT_METHODTYPE:
        case CONSTANT_MODULE:
        case CONSTANT_PACKAGE:
          rout.u2(((Integer) info).intValue());
          break;

        case CONSTANT_FIELD:
        case CONSTANT_METHOD:
        case CONSTANT_INTERFACEMETHOD:
        case CONSTANT_NAMEANDTYPE:
        case CONSTANT_DYNAMIC:
        case CONSTANT_INVOKEDYNAMIC:
          ((Pair) info).write(rout);
          break;

        case CONSTANT_UTF8:
          rout.stream().writeUTF((String) info);
          break;

        case CONSTANT_METHODHANDLE:
          // Written by hand because Pair.write would emit the kind as a u2 and shift every later
          // byte.
          rout.u1(((Pair) info).first);
          rout.u2(((Pair) info).second);
          break;

      }
    }

    public String toString() {
      return "tag " + tag + " " + info;
    }

    public Object clone() throws CloneNotSupportedException {
      return super.clone();
    }

    /**
     * Equality needs the same tag as well as equal info, so an Integer constant and a Class
     * constant holding the same number are not equal.
     */
    public boolean equals(Object other) {
      if (!(other instanceof Raw.Constant)) {
        return false;
      }
      Constant oConstant = (Constant) other;
      return ((this.tag == oConstant.tag) && (this.info.equals(oConstant.info)));
    }

    /**
     * Shifting the tag mixes it into info's hash. The result matches equals because both depend
     * only on tag and info.
     */
    public int hashCode() {
      return (tag << 8) + info.hashCode();
    }

    /**
     * Returns the number of pool slots an entry occupies: 2 for long and double, whose following
     * slot is left empty, and 1 for every other tag, including unknown ones.
     */
    public static int constantTypeSize(int tag) {
      int result = 1;

      switch (tag) {
        default:
          break;
        case JavaConstants.CONSTANT_LONG:
        case JavaConstants.CONSTANT_DOUBLE:
          result = 2;
          break;
      }
      return result;
    }
  }

  /**
   * The tag values match the constant pool tags of the JVM class file format, and no constant has
   * the value 2, 13 or 14. The ACC_ flags are the class file access bits, while the M_ flags
   * repeat those bits in decimal and add bits above 0xFFFF.
   */
  public interface JavaConstants {

    public final static int CONSTANT_ERROR = 0;
    public final static int CONSTANT_UTF8 = 1;

    public final static int CONSTANT_INTEGER = 3;
    public final static int CONSTANT_FLOAT = 4;
    public final static int CONSTANT_LONG = 5;
    public final static int CONSTANT_DOUBLE = 6;

    public final static int CONSTANT_CLASS = 7;
    public final static int CONSTANT_STRING = 8;
    public final static int CONSTANT_FIELD = 9;
    public final static int CONSTANT_METHOD = 10;
    public final static int CONSTANT_INTERFACEMETHOD = 11;
    public final static int CONSTANT_NAMEANDTYPE = 12;
    public final static int CONSTANT_METHODHANDLE = 15;
    public final static int CONSTANT_METHODTYPE = 16;
    public final static int CONSTANT_DYNAMIC = 17;
    public final static int CONSTANT_INVOKEDYNAMIC = 18;
    public final static int CONSTANT_MODULE = 19;
    public final static int CONSTANT_PACKAGE = 20;

    // class and field access
    public final static int ACC_PUBLIC = 0x0001;
    public final static int ACC_PRIVATE = 0x0002;
    public final static int ACC_PROTECTED = 0x0004;
    public final static int ACC_STATIC = 0x0008;

    // class access
    public final static int ACC_FINAL = 0x0010;
    public final static int ACC_SYNCHRONIZED = 0x0020;
    /**
     * Uses the same bit as ACC_SYNCHRONIZED, because the class file gives 0x0020 one meaning on
     * classes and another on methods.
     */
    public final static int ACC_SUPER = ACC_SYNCHRONIZED;
    public final static int ACC_VOLATILE = 0x0040;
    public final static int ACC_TRANSIENT = 0x0080;
    public final static int ACC_NATIVE = 0x0100;

    // interface properties
    public final static int ACC_INTERFACE = 0x0200;
    public final static int ACC_ABSTRACT = 0x0400;

    // Method modifiers
    public final static int M_PUBLIC = 1;
    public final static int M_PRIVATE = 2;
    public final static int M_PROTECTED = 4;
    public final static int M_STATIC = 8;
    public final static int M_TRANSIENT = 128;
    public final static int M_SYNCHRONIZED = 32;
    public final static int M_ABSTRACT = 1024;
    public final static int M_NATIVE = 256;

    // Field & Class
    public final static int M_FINAL = 16;
    public final static int M_VOLATILE = 64;
    public final static int M_INTERFACE = 512;
    public final static int M_SUPER = 32;

    /**
     * Values of 65536 and above do not fit a u2 access_flags value, so RawOutput.u2 drops these
     * bits.
     */
    public final static int M_ANONYMOUS = 65536;
    public final static int M_LOCAL = 131072;

    // marks a method as deprecated
    public final static int M_DEPRECATED = 262144;

    // synthetic
    public final static int M_SYNTHETIC = 524288;

    // inlineable
    public final static int M_INLINEABLE = 1048576;

    /**
     * Masks of permitted modifiers. The summed bits are distinct, so each sum equals a bitwise OR:
     * MM_CLASS is 1+16+32+512+1024 = 1585 (0x631), and MM_MEMBER is 31.
     */
    public final static int MM_CLASS = M_PUBLIC
            + M_FINAL + M_SUPER + M_INTERFACE + M_ABSTRACT;
    public final static int MM_MEMBER = M_PUBLIC + M_PRIVATE + M_PROTECTED + M_STATIC + M_FINAL;
    public final static int MM_FIELD = MM_MEMBER + M_VOLATILE + M_TRANSIENT;
    public final static int MM_METHOD = MM_MEMBER + M_SYNCHRONIZED
            + M_NATIVE + M_ABSTRACT;
    /**
     * Adds the nested-class bits to MM_CLASS: 1585 + 65536 + 131072 + 2 + 4 + 8 = 198207.
     */
    public final static int MM_INNERCLASS = MM_CLASS + M_ANONYMOUS + M_LOCAL
            + M_PRIVATE + M_PROTECTED + M_STATIC;

    public final static String cPrefix = "aurora.";

  }

  /**
   * Reads class file values from a DataInputStream. name is used only by toString, to identify the
   * source in error messages.
   */
  public static class RawInput {

    DataInputStream din;
    InputStream name;

    public RawInput(DataInputStream din) {
      this.din = din;
      // When no separate source stream is given, the data stream itself is what toString names.
      this.name = din;
    }

    /**
     * Reads through the stream that IOCopy.toBuffered returns. name is then reset to the caller's
     * stream, so messages name that stream rather than the wrapper.
     */
    public RawInput(InputStream in) {
      this(new DataInputStream(new IOCopy().toBuffered(in)));
      name = in;
    }

    public RawInput(byte[] bytes) {
      this(new ByteArrayInputStream(bytes));
    }

    /**
     * Signed, unlike u1 and u2, so a length of 0x80000000 or more comes back negative, and bytes
     * then rejects it.
     */
    public int u4() throws IOException {
      return din.readInt();
    }

    /**
     * Unsigned, from 0 to 65535, so counts read with it are never negative.
     */
    public int u2() throws IOException {
      return din.readUnsignedShort();
    }

    public int u1() throws IOException {
      return din.readUnsignedByte();
    }

    public String toString() {
      return "RawInput(" + name + ")";
    }

    /**
     * Returns exactly length bytes or fails. A negative length gives ToolException, a stream that
     * ends early gives EOFException, and a failed allocation becomes ToolException. A length of 0
     * returns an empty array.
     */
    public byte[] bytes(int length) throws IOException, ToolException {
      if (length < 0) {
        throw new ToolException("invalid length " + length + " in " + this);
      }
      try {
        final int chunkSize = 8192;
        // For up to 8192 bytes, the exact array is allocated at once, and readFully throws
        // EOFException if the stream runs short.
        if (length <= chunkSize) {
          byte[] array = new byte[length];

          din.readFully(array);
          return array;
        }
        // grow the buffer only as data actually arrives
        ByteArrayOutputStream buf = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = length;
        while (remaining > 0) {
          // read may return fewer bytes than requested, so remaining shrinks by the actual count.
          // For example, a length of 20000 takes at least three reads, of at most 8192, 8192 and
          // 3616 bytes.
          int n = din.read(chunk, 0, Math.min(chunk.length, remaining));
          if (n < 0) {
            throw new java.io.EOFException();
          }
          buf.write(chunk, 0, n);
          remaining -= n;
        }
        return buf.toByteArray();
      } catch (OutOfMemoryError ex) {
        throw new ToolException("could not allocate " + length + " bytes ");
      }
    }
  }

  /**
   * A parsed class file whose fields follow the file's order. Each count field must equal its
   * array's length, because write and output loop over the counts rather than the arrays.
   * poolCount also sizes constantPool, and slot 0 of that array is never filled.
   */
  public static class Class implements Fmt, Cloneable {

    public int magic;
    public int minorVersion;
    public int majorVersion;

    public int poolCount;
    public Constant[] constantPool;

    public int accessFlags;
    public int thisClass;
    public int superClass;

    public int interfaceCount;
    public int[] interfaces;

    public int fieldCount;
    public Member[] fields;

    public int methodCount;
    public Member[] methods;

    public int attributeCount;
    public Attribute[] attributes;

    /**
     * Holds the bytes found after the last attribute, or null. It is neither printed nor written
     * back.
     */
    public byte[] trailing;

    public Class() {
    }

    public Class(InputStream in) throws IOException, ToolException {
      this(new RawInput(in));
    }

    /**
     * Resolves to RawInput(DataInputStream), so the given stream is read directly, without the
     * IOCopy step of the InputStream constructor.
     */
    public Class(DataInputStream in) throws IOException, ToolException {
      this(new RawInput(in));
    }

    /**
     * Reads every part in class file order, with each count read just before its items. The stream
     * must therefore be positioned at the magic number, and an early end surfaces as EOFException
     * or as ToolException.
     */
    public Class(RawInput rin)
            throws IOException, ToolException {
      int x;

      magic = rin.u4();
      minorVersion = rin.u2();
      majorVersion = rin.u2();

      // Pool indexes run from 1 to poolCount - 1, and slot 0 stays null, as in the class file
      // format.
      poolCount = rin.u2();
      constantPool = new Constant[poolCount];

      // long and double constants take two pool slots
      for (x = 1; x < poolCount; x += Constant.constantTypeSize(constantPool[x].tag)) {
        try {
          constantPool[x] = new Constant(rin);
        } catch (IOException ex) {
          throw new ToolException("bad constant at index " + x + ": "
                  + ex.getMessage());
        }
      }

      accessFlags = rin.u2();
      thisClass = rin.u2();
      superClass = rin.u2();

      interfaceCount = rin.u2();
      interfaces = new int[interfaceCount];
      for (x = 0; x < interfaceCount; x++) {
        interfaces[x] = rin.u2();
      }

      fieldCount = rin.u2();
      fields = new Member[fieldCount];
      for (x = 0; x < fieldCount; x++) {
        fields[x] = new Member(rin);
      }

      methodCount = rin.u2();
      methods = new Member[methodCount];
      for (x = 0; x < methodCount; x++) {
        methods[x] = new Member(rin);
      }

      attributeCount = rin.u2();
      attributes = new Attribute[attributeCount];
      for (x = 0; x < attributeCount; x++) {
        attributes[x] = new Attribute(rin);
      }

      // available is an estimate of the bytes readable without blocking, and some streams report
      // zero, so trailing data is captured only when the stream reports it.
      int available = rin.din.available();

      trailing = null;
      if (available > 0) {
        try {
          // An early end of stream leaves trailing null instead of failing the parse.
          trailing = rin.bytes(rin.din.available());
        } catch (java.io.EOFException ex) {
        }
      }
    }

    /**
     * Prints "class " plus the name, then each part at the same level. Null pool slots, such as
     * slot 0 and the slot after each long or double, are skipped.
     */
    public void output(String name, FmtOutput f) {
      f.out("class " + name);

      f.outHex("magic", magic);
      f.out("minor version", minorVersion);
      f.out("major version", majorVersion);

      f.out("pool count", poolCount);
      for (int x = 1; x < poolCount; x++) {
        if (constantPool[x] != null) {
          f.out("constant " + x, constantPool[x]);
        }
      }

      f.outHex("accessFlags", accessFlags);
      f.out("this class", thisClass);
      f.out("super class", superClass);

      f.out("interface count", interfaceCount);
      for (int x = 0; x < interfaceCount; x++) {
        f.out("interface " + x, interfaces[x]);
      }

      f.out("fieldCount", fieldCount);
      for (int x = 0; x < fieldCount; x++) {
        f.out("field " + x, fields[x]);
      }

      f.out("method count", methodCount);
      for (int x = 0; x < methodCount; x++) {
        f.out("method " + x, methods[x]);
      }

      f.out("attribute count", attributeCount);
      for (int x = 0; x < attributeCount; x++) {
        f.out("attribute " + x, attributes[x]);
      }

    }

    /**
     * Emits the same layout the constructor read. Null pool slots are skipped, so the slot after a
     * long or double takes no bytes; a non-null object placed there would be written and would
     * shift the rest of the file.
     */
    public void write(RawOutput rout)
            throws IOException {
      rout.u4(magic);
      rout.u2(minorVersion);
      rout.u2(majorVersion);

      rout.u2(poolCount);
      for (int x = 1; x < poolCount; x++) {
        if (constantPool[x] != null) {
          rout.write(constantPool[x]);
        }
      }

      rout.u2(accessFlags);
      rout.u2(thisClass);
      rout.u2(superClass);

      rout.u2(interfaceCount);
      for (int x = 0; x < interfaceCount; x++) {
        rout.u2(interfaces[x]);
      }

      rout.u2(fieldCount);
      for (int x = 0; x < fieldCount; x++) {
        rout.write(fields[x]);
      }

      rout.u2(methodCount);
      for (int x = 0; x < methodCount; x++) {
        rout.write(methods[x]);
      }

      rout.u2(attributeCount);
      for (int x = 0; x < attributeCount; x++) {
        rout.write(attributes[x]);
      }
    }

    /**
     * Passes an empty name, so the header line reads "class ".
     */
    public void output(PrintStream out) {
      FmtOutput fout = new FmtOutput(out);
      output("", fout);
    }

    public void output(DataOutputStream dout) throws IOException {
      RawOutput rout = new RawOutput(dout);
      write(rout);
    }

    /**
     * ByteArrayOutputStream does not throw; the IOException caught can come from writeUTF on a
     * string whose encoding exceeds 65535 bytes, and is rethrown as a ToolError.
     */
    public byte[] classfile() {
      ByteArrayOutputStream bout = new ByteArrayOutputStream();
      DataOutputStream dout = new DataOutputStream(bout);
      try {
        output(dout);
      } catch (IOException ex) {
        throw new ToolError(ex, "cannot write class file");
      }
      return bout.toByteArray();
    }

    /**
     * Copies the arrays and clones each pool entry, member and attribute, so reordering or
     * replacing them in the copy leaves the original unchanged. Object.clone is shallow, so
     * attribute data arrays, Pair infos and trailing stay shared between the original and the
     * copy.
     */
    public Object clone() throws CloneNotSupportedException {
      Class copy = (Class) super.clone();
      copy.constantPool = new Constant[constantPool.length];
      for (int x = 0; x < constantPool.length; x++) {
        if (constantPool[x] != null) {
          copy.constantPool[x] = (Constant) constantPool[x].clone();
        }
      }
      copy.interfaces = interfaces.clone();

      copy.fields = new Member[fields.length];
      for (int x = 0; x < fields.length; x++) {
        copy.fields[x] = (Member) fields[x].clone();
      }
      copy.methods = new Member[methods.length];
      for (int x = 0; x < methods.length; x++) {
        copy.methods[x] = (Member) methods[x].clone();
      }
      copy.attributes = new Attribute[attributes.length];
      for (int x = 0; x < attributes.length; x++) {
        copy.attributes[x] = (Attribute) attributes[x].clone();
      }

      return copy;
    }

    /**
     * Turns the checked CloneNotSupportedException into a ToolError, so package callers need not
     * declare it.
     */
    Class copy() {
      try {
        return (Class) clone();
      } catch (CloneNotSupportedException ex) {
        throw new ToolError(ex, "internal error");
      }
    }
  }

  /**
   * An attribute kept as its name index plus its undecoded body bytes. write emits length rather
   * than data.length, so length must be updated whenever data changes.
   */
  public static class Attribute implements Fmt, Write, Cloneable {

    public int nameIndex;
    public int length;
    public byte[] data;

    public Attribute() {
    }

    /**
     * Derives length from the array, which keeps the two consistent.
     */
    public Attribute(int nameIndex, byte[] data) {
      this.nameIndex = nameIndex;
      this.length = data.length;
      this.data = data;
    }

    public Attribute(RawInput rin)
            throws ToolException, IOException {
      nameIndex = rin.u2();
      // Read as a signed u4, so bytes rejects a length of 2^31 or more as negative.
      length = rin.u4();
      data = rin.bytes(length);
    }

    public void write(RawOutput rout)
            throws IOException {
      rout.u2(nameIndex);
      rout.u4(length);
      rout.write(data);
    }

    /**
     * Prints the name as a header, then the name index, the length and a hex block, all one level
     * deeper.
     */
    public void output(String name, FmtOutput f) {
      f.out(name, "");
      f.push();

      f.out("name", nameIndex);
      f.out("length", length);
      f.out("data", data);

      f.pop();

    }

    public Object clone() throws CloneNotSupportedException {
      return super.clone();
    }
  }

  /**
   * A field or method entry: access flags, name and descriptor pool indexes, and its attributes.
   * attributeCount drives write and output, so it must track attributes.length.
   */
  public static class Member implements Fmt, Write, Cloneable {

    public int accessFlags;
    public int nameIndex;
    public int descriptorIndex;
    public int attributeCount;
    public Attribute[] attributes;

    public Member() {
    }

    public Member(int accessFlags, int nameIndex, int descriptorIndex, Attribute[] attributes) {
      this.accessFlags = accessFlags;
      this.nameIndex = nameIndex;
      this.descriptorIndex = descriptorIndex;
      this.attributeCount = attributes.length;
      this.attributes = attributes;
    }

    public Member(RawInput rin) throws IOException, ToolException {
      accessFlags = rin.u2();
      nameIndex = rin.u2();
      descriptorIndex = rin.u2();

      attributeCount = rin.u2();
      attributes = new Attribute[attributeCount];

      for (int x = 0; x < attributeCount; x++) {
        attributes[x] = new Attribute(rin);
      }
    }

    public void write(RawOutput rout) throws IOException {
      rout.u2(accessFlags);
      rout.u2(nameIndex);
      rout.u2(descriptorIndex);

      rout.u2(attributeCount);
      for (int x = 0; x < attributeCount; x++) {
        rout.write(attributes[x]);
      }
    }

    public void output(String name, FmtOutput f) {
      f.out(name, "");
      f.push();

      f.outHex("accessFlags", accessFlags);
      f.out("name", nameIndex);
      f.out("descriptor", descriptorIndex);
      f.out("attribute count", attributeCount);
      for (int x = 0; x < attributeCount; x++) {
        f.out("attribute " + x, attributes[x]);
      }

      f.pop();
    }

    /**
     * Clones each attribute so the copy's array can be edited on its own; the attribute data bytes
     * remain shared.
     */
    public Object clone() throws CloneNotSupportedException {
      Member copy = (Member) super.clone();

      copy.attributes = new Attribute[attributes.length];
      for (int x = 0; x < attributes.length; x++) {
        copy.attributes[x] = (Attribute) attributes[x].clone();
      }

      return copy;
    }
  }

  /**
   * The body of a code attribute, read from and written as raw bytes. The RawInput constructor
   * reads that body, for example new Code(new RawInput(attribute.data)).
   */
  public static class Code implements Fmt, Write, Cloneable {

    int maxStack;
    int maxLocals;
    int codeLength;
    byte[] code;
    int exceptionTableLength;
    ExceptionTableEntry[] exceptionTable;
    int attributeCount;
    Attribute[] attributes;

    public Code() {
    }

    /**
     * Takes the counts from the arrays. A null exceptions or attributes argument leaves its count
     * at 0 and its array null, and write and output cope with that because they loop only up to
     * the count.
     */
    public Code(int maxStack, int maxLocals,
            byte[] code, ExceptionTableEntry[] exceptions,
            Attribute[] attributes) {
      this.maxStack = maxStack;
      this.maxLocals = maxLocals;
      this.codeLength = code.length;
      this.code = code;

      if (exceptions != null) {
        exceptionTableLength = exceptions.length;
        exceptionTable = exceptions;
      }
      if (attributes != null) {
        attributeCount = attributes.length;
        this.attributes = attributes;
      }
    }

    public Code(RawInput rin) throws IOException, ToolException {
      maxStack = rin.u2();
      maxLocals = rin.u2();

      // Read as a signed u4, so a code length of 2^31 or more fails in bytes as a negative length.
      codeLength = rin.u4();

      code = rin.bytes(codeLength);

      exceptionTableLength = rin.u2();
      exceptionTable = new ExceptionTableEntry[exceptionTableLength];
      for (int x = 0; x < exceptionTableLength; x++) {
        exceptionTable[x] = new ExceptionTableEntry(rin);
      }

      attributeCount = rin.u2();
      attributes = new Attribute[attributeCount];
      for (int x = 0; x < attributeCount; x++) {
        attributes[x] = new Attribute(rin);
      }
    }

    /**
     * Unlike Attribute, prints the bare name as the header line, without " = ".
     */
    public void output(String name, FmtOutput f) {
      f.out(name);
      f.push();

      f.out("max Stack", maxStack);
      f.out("max Locals", maxLocals);

      f.out("code Length", codeLength);
      f.out("codebytes", code);

      f.out("exceptionTableLength", exceptionTableLength);
      for (int x = 0; x < exceptionTableLength; x++) {
        f.out("handler " + x, exceptionTable[x]);
      }

      f.out("attribute count", attributeCount);
      for (int x = 0; x < attributeCount; x++) {
        f.out("attribute " + x, attributes[x]);
      }
      f.pop();
    }

    public void write(RawOutput rout)
            throws IOException {
      rout.u2(maxStack);
      rout.u2(maxLocals);

      rout.u4(codeLength);
      rout.write(code);

      rout.u2(exceptionTableLength);
      for (int x = 0; x < exceptionTableLength; x++) {
        rout.write(exceptionTable[x]);
      }

      rout.u2(attributeCount);
      for (int x = 0; x < attributeCount; x++) {
        rout.write(attributes[x]);
      }
    }

    /**
     * Copies the exception table and the attributes only when present, because the value
     * constructor can leave them null. The code bytes stay shared.
     */
    public Object clone() throws CloneNotSupportedException {
      Code copy = (Code) super.clone();
      if (exceptionTable != null) {
        copy.exceptionTable = new ExceptionTableEntry[exceptionTable.length];
        for (int x = 0; x < exceptionTable.length; x++) {
          copy.exceptionTable[x] = (ExceptionTableEntry) exceptionTable[x].clone();
        }
      }
      if (attributes != null) {
        copy.attributes = new Attribute[attributes.length];
        for (int x = 0; x < attributes.length; x++) {
          copy.attributes[x] = (Attribute) attributes[x].clone();
        }
      }
      return copy;
    }
  }

  /**
   * One exception handler row of a code attribute: three bytecode offsets and a catch type pool
   * index, each stored as a u2.
   */
  public static class ExceptionTableEntry implements Fmt, Write, Cloneable {

    public int startPc;
    public int endPc;
    public int handlerPc;
    public int catchType;

    public ExceptionTableEntry() {
    }

    public ExceptionTableEntry(RawInput rin) throws IOException {
      startPc = rin.u2();
      endPc = rin.u2();
      handlerPc = rin.u2();
      catchType = rin.u2();
    }

    /**
     * The four values print at the same level as the name, because no push is made here.
     */
    public void output(String name, FmtOutput f) {
      f.out(name);
      f.out("start PC", startPc);
      f.out("end PC", endPc);
      f.out("handler PC", handlerPc);
      f.out("catch type", catchType);
    }

    public void write(RawOutput rout)
            throws IOException {
      rout.u2(startPc);
      rout.u2(endPc);
      rout.u2(handlerPc);
      rout.u2(catchType);
    }

    public Object clone() throws CloneNotSupportedException {
      return super.clone();
    }
  }

  /**
   * Parses a class file from in, then prints it to pout and writes it back to bout, skipping
   * either one when it is null. Errors during parsing or writing print their stack trace to pout,
   * or are dropped when pout is null. Neither stream is closed here.
   */
  public static void dump(InputStream in,
          PrintStream pout, OutputStream bout) {
    try {
      DataInputStream din = new DataInputStream(in);

      Raw.Class cl = new Raw.Class(din);

      if (pout != null) {
        cl.output(pout);
      }
      if (bout != null) {

        DataOutputStream dout = new DataOutputStream(bout);
        cl.output(dout);
        // The flush passes through to bout, so the written bytes reach it before the caller closes
        // it.
        dout.flush();
      }

    } catch (IOException ex) {
      if (pout != null) {
        ex.printStackTrace(pout);
      }
    } catch (ToolException ex) {
      if (pout != null) {
        ex.printStackTrace(pout);
      }
    }
  }

  /**
   * Takes an input class file path and an optional output path, prints the dump to System.out and
   * writes the bytes back to the output file. At least one argument is required.
   */
  public static void test_main(String[] argv) {

    try {
      java.io.File inArg = new java.io.File(argv[0]);
      java.io.FileInputStream fin = new java.io.FileInputStream(inArg);

      java.io.FileOutputStream fout = null;
      try {
        if (argv.length > 1) {
          java.io.File out = new java.io.File(argv[1]);
          fout = new java.io.FileOutputStream(out);
        }

        dump(fin, System.out, fout);

      } finally {
        // Runs even when opening the output file or dump fails, so the input file is closed in
        // every case, and the output file is closed whenever it was opened.
        fin.close();
        if (fout != null) {
          fout.close();
        }
      }

    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }
}
