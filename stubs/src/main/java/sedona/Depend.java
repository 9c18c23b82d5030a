// Stand-in for the Sedona library's sedona.Depend: a kit dependency, a kit name
// with version and checksum constraints, in the text form
//   "name"  "name 1.2" (1.2 or any 1.2.x)  "name 1.2+" (1.2 or later)
//   "name 1.2-1.4" (range)  "name 1.2.28=" (exactly)  "name 0x6b9e8d36" (checksum)
// with constraints separated by commas, e.g. "sys 1.2.28=, 0x6b9e8d36".
package sedona;

import java.util.ArrayList;

import sedona.util.Version;

public class Depend
{
  public static Depend parse(String s)
  {
    s = s.trim();
    int sp = s.indexOf(' ');
    Depend d = new Depend(sp < 0 ? s : s.substring(0, sp));
    if (sp < 0) return d;
    String[] toks = s.substring(sp+1).split(",");
    for (int i = 0; i < toks.length; ++i)
    {
      String t = toks[i].trim();
      if (t.length() == 0) continue;
      if (t.startsWith("0x") || t.startsWith("0X"))
      {
        d.checksum = Integer.parseUnsignedInt(t.substring(2), 16);
        d.hasChecksum = true;
      }
      else if (t.endsWith("+"))
        d.versions.add(new Constraint('+', new Version(t.substring(0, t.length()-1).trim()), null));
      else if (t.endsWith("="))
        d.versions.add(new Constraint('=', new Version(t.substring(0, t.length()-1).trim()), null));
      else if (t.indexOf('-') > 0)
      {
        int dash = t.indexOf('-');
        d.versions.add(new Constraint('-', new Version(t.substring(0, dash).trim()), new Version(t.substring(dash+1).trim())));
      }
      else
        d.versions.add(new Constraint(' ', new Version(t), null));
    }
    return d;
  }

  // any version of the kit with that checksum
  public static Depend makeChecksum(String name, int checksum)
  {
    Depend d = new Depend(name);
    d.checksum = checksum;
    d.hasChecksum = true;
    return d;
  }

  private Depend(String name) { this.name = name; }

  public String name() { return name; }

  // the version constraints only (any of them may match)
  public boolean match(Version v)
  {
    if (versions.isEmpty()) return true;
    for (int i = 0; i < versions.size(); ++i)
      if (versions.get(i).match(v)) return true;
    return false;
  }

  // version constraints and checksum constraint
  public boolean match(Version v, int checksum)
  {
    if (hasChecksum && this.checksum != checksum) return false;
    return match(v);
  }

  public String toString()
  {
    String s = toString2();
    if (hasChecksum) s += (versions.isEmpty() ? " " : ", ") + "0x" + Integer.toHexString(checksum);
    return s;
  }

  // name and version constraints, for display
  public String toString2()
  {
    StringBuilder s = new StringBuilder(name);
    for (int i = 0; i < versions.size(); ++i)
      s.append(i == 0 ? " " : ", ").append(versions.get(i));
    return s.toString();
  }

  static class Constraint
  {
    Constraint(char kind, Version v, Version hi) { this.kind = kind; this.v = v; this.hi = hi; }

    boolean match(Version x)
    {
      switch (kind)
      {
        case '+': return x.compareTo(v) >= 0;
        case '=': return x.equals(v);
        case '-': return x.compareTo(v) >= 0 && (x.compareTo(hi) <= 0 || prefix(hi, x));
        default:  return prefix(v, x);
      }
    }

    // x starts with all segments of v
    static boolean prefix(Version v, Version x)
    {
      if (x.segments.length < v.segments.length) return false;
      for (int i = 0; i < v.segments.length; ++i)
        if (x.segments[i] != v.segments[i]) return false;
      return true;
    }

    public String toString()
    {
      switch (kind)
      {
        case '+': return v + "+";
        case '=': return v + "=";
        case '-': return v + "-" + hi;
        default:  return v.toString();
      }
    }

    final char kind;
    final Version v, hi;
  }

  private final String name;
  private final ArrayList<Constraint> versions = new ArrayList<Constraint>();
  private int checksum;
  private boolean hasChecksum;
}
