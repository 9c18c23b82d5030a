// Stand-in for the Sedona library's sedona.Type: a type of a Kit in a Schema,
// with its base type and all its slots (inherited ones first, indexed by id).
package sedona;

import sedona.manifest.TypeManifest;

public class Type implements Comparable<Type>
{
  // ids of the sys kit's predefined types; -1 for other names
  public static int predefinedId(String name)
  {
    for (int i = 0; i < predefined.length; ++i)
      if (predefined[i].equals(name)) return i;
    return -1;
  }

  // the primitive types void .. double
  public static boolean isPrimitive(int id) { return id >= 0 && id <= 7; }

  static final String[] predefined =
    { "void", "bool", "byte", "short", "int", "long", "float", "double", "Buf", "Str" };

  Type(Kit kit, TypeManifest manifest)
  {
    this.kit      = kit;
    this.manifest = manifest;
    this.id       = manifest.id;
    this.name     = manifest.name;
    this.qname    = kit.name + "::" + manifest.name;
  }

  // null when out of range
  public Slot slot(int id)
  {
    if (id < 0 || id >= slots.length) return null;
    return slots[id];
  }

  // byte, short or int of the sys kit
  public boolean isInteger()
  {
    return kit.name.equals("sys") && id >= 2 && id <= 4;
  }

  public String toString() { return qname; }

  public boolean equals(Object obj)
  {
    if (obj instanceof Type) return qname.equals(((Type)obj).qname);
    return false;
  }

  public int hashCode() { return qname.hashCode(); }

  public int compareTo(Type that) { return qname.compareTo(that.qname); }

  public final Kit kit;
  public final int id;
  public final String name;
  public final String qname;
  public final TypeManifest manifest;
  public Type base;                   // set when the schema is resolved
  public Slot[] slots = new Slot[0];  // set when the schema is resolved
}
