// Stand-in for the Sedona library's sedona.Float: the 32 bit float value (text with '.' or 'E').
package sedona;

public final class Float extends Value
{
  public static Float make(float val) { return new Float(val); }

  private Float(float val) { this.val = val; }

  public Value decodeString(String s) { return make(java.lang.Float.parseFloat(s.trim())); }

  public String toString() { return java.lang.Float.toString(val); }

  public final float val;
}
