// Stand-in for the Sedona library's sedona.Value: the base of the slot values
// (bool, byte, short, int, long, float, double, Buf, Str) with their text forms.
package sedona;

public abstract class Value
{
  // default value of a type id (see Type.predefinedId); null for void
  public static Value defaultForType(int typeId)
  {
    switch (typeId)
    {
      case 0: return null;
      case 1: return Bool.FALSE;
      case 2: return Byte.make(0);
      case 3: return Short.make(0);
      case 4: return Int.make(0);
      case 5: return Long.make(0);
      case 6: return Float.make(0f);
      case 7: return Double.make(0d);
      case 8: return new Buf();
      case 9: return Str.make("");
    }
    throw new IllegalArgumentException("Not a value type id: " + typeId);
  }

  // parse the text form into a new value of this value's type
  public abstract Value decodeString(String s);

  public abstract String toString();

  public boolean equals(Object obj)
  {
    return obj != null && obj.getClass() == getClass() && obj.toString().equals(toString());
  }

  public int hashCode()
  {
    return toString().hashCode();
  }
}
