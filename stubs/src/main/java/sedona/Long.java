// Stand-in for the Sedona library's sedona.Long: the 64 bit long value.
package sedona;

public final class Long extends Value
{
  public static Long make(long val) { return new Long(val); }

  private Long(long val) { this.val = val; }

  public Value decodeString(String s) { return make(java.lang.Long.parseLong(s.trim())); }

  public String toString() { return String.valueOf(val); }

  public final long val;
}
