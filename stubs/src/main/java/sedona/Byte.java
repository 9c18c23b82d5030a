// Stand-in for the Sedona library's sedona.Byte: the unsigned 8 bit value.
package sedona;

public final class Byte extends Value
{
  public static Byte make(int val) { return new Byte(val & 0xff); }

  private Byte(int val) { this.val = val; }

  public Value decodeString(String s) { return make(Integer.parseInt(s.trim())); }

  public String toString() { return String.valueOf(val); }

  public int hashCode() { return val; }

  public final int val;
}
