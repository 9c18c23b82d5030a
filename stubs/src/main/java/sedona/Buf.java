// Stand-in for the Sedona library's sedona.Buf: a byte buffer value, text form 0x<hex>.
package sedona;

public final class Buf extends Value
{
  public Buf() { this(new byte[0], 0); }

  public Buf(byte[] bytes, int len)
  {
    this.bytes = java.util.Arrays.copyOf(bytes, len);
    this.size = len;
  }

  // parses "0x<hex>" or plain hex into a new Buf
  public Value decodeString(String s)
  {
    s = s.trim();
    if (s.startsWith("0x") || s.startsWith("0X")) s = s.substring(2);
    if (s.length() % 2 != 0) throw new IllegalArgumentException("Invalid Buf: " + s);
    byte[] b = new byte[s.length() / 2];
    for (int i = 0; i < b.length; ++i)
      b[i] = (byte)Integer.parseInt(s.substring(2*i, 2*i+2), 16);
    return new Buf(b, b.length);
  }

  public String toString()
  {
    StringBuilder s = new StringBuilder("0x");
    for (int i = 0; i < size; ++i)
      s.append(String.format("%02x", bytes[i] & 0xff));
    return s.toString();
  }

  public final byte[] bytes;
  public final int size;
}
