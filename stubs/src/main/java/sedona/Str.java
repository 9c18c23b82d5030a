// Stand-in for the Sedona library's sedona.Str: a string value (Str slots and Buf slots with asStr).
package sedona;

public final class Str extends Value
{
  public static Str make(String val) { return new Str(val == null ? "" : val); }

  private Str(String val) { this.val = val; }

  public Value decodeString(String s) { return make(s); }

  public String toString() { return val; }

  public final String val;
}
