// Stand-in for the Sedona library's sedona.Bool: the bool value, text "true"/"false".
package sedona;

public final class Bool extends Value
{
  public static final Bool TRUE  = new Bool(true);
  public static final Bool FALSE = new Bool(false);

  public static Bool make(boolean val) { return val ? TRUE : FALSE; }

  private Bool(boolean val) { this.val = val; }

  public Value decodeString(String s)
  {
    if (s.equals("true")) return TRUE;
    if (s.equals("false")) return FALSE;
    throw new IllegalArgumentException("Invalid bool: " + s);
  }

  public String toString() { return val ? "true" : "false"; }

  public final boolean val;
}
