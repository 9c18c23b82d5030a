// Stand-in for the Sedona library's sedona.Int: the 32 bit int value; hashCode() is the int itself.
package sedona;

public final class Int extends Value
{
  public static Int make(int val) { return new Int(val); }

  private Int(int val) { this.val = val; }

  public Value decodeString(String s) { return make(Integer.parseInt(s.trim())); }

  public String toString() { return String.valueOf(val); }

  public int hashCode() { return val; }

  public final int val;
}
