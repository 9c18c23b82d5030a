// Stand-in for the Sedona library's sedona.Short: the unsigned 16 bit value.
package sedona;

public final class Short extends Value
{
  public static Short make(int val) { return new Short(val & 0xffff); }

  private Short(int val) { this.val = val; }

  public Value decodeString(String s) { return make(Integer.parseInt(s.trim())); }

  public String toString() { return String.valueOf(val); }

  public int hashCode() { return val; }

  public final int val;
}
