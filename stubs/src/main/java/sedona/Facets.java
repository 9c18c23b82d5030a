// Stand-in for the Sedona library's sedona.Facets: the named meta values of a
// type or slot (config, asStr, readonly, range, min, max, precision, ...).
package sedona;

import java.util.LinkedHashMap;
import java.util.Map;

public class Facets
{
  public Facets() {}

  // null when absent
  public Value get(String name) { return map.get(name); }

  // null when absent
  public String gets(String name)
  {
    Value v = map.get(name);
    return v == null ? null : v.toString();
  }

  // false when absent
  public boolean getb(String name)
  {
    Value v = map.get(name);
    return v instanceof Bool && ((Bool)v).val;
  }

  // 0 when absent; throws when the facet is not an int
  public int geti(String name)
  {
    Value v = map.get(name);
    if (v == null) return 0;
    return ((Int)v).val;
  }

  // 0 when absent; ints are widened; throws for other types
  public float getf(String name)
  {
    Value v = map.get(name);
    if (v == null) return 0f;
    if (v instanceof Int) return ((Int)v).val;
    if (v instanceof Double) return (float)((Double)v).val;
    return ((Float)v).val;
  }

  // used while parsing manifests
  public void set(String name, Value val) { map.put(name, val); }

  public String toString()
  {
    StringBuilder s = new StringBuilder();
    for (Map.Entry<String, Value> e : map.entrySet())
    {
      if (s.length() > 0) s.append(", ");
      s.append(e.getKey()).append('=').append(e.getValue());
    }
    return s.toString();
  }

  private final LinkedHashMap<String, Value> map = new LinkedHashMap<String, Value>();
}
