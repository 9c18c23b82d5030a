// Stand-in for the Sedona library's sedona.Double: the 64 bit double value (text with '.' or 'E').
package sedona;

public final class Double extends Value
{
  public static Double make(double val) { return new Double(val); }

  private Double(double val) { this.val = val; }

  public Value decodeString(String s) { return make(java.lang.Double.parseDouble(s.trim())); }

  public String toString() { return java.lang.Double.toString(val); }

  public final double val;
}
