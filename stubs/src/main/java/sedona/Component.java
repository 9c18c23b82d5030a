// Stand-in for the Sedona library's sedona.Component: a component of an app,
// holding its id, name, type, parent id, children ids and one value per slot.
// sedona.sox.SoxComponent and sedona.offline.OfflineComponent extend it and keep
// their state in these fields; each subclass resolves ids through lookup(int),
// so that there is one object per component id.
package sedona;

public abstract class Component
{
  // fills every property with its default (Slot.def(), else the type's default)
  protected Component(Type type, int id, String name)
  {
    this.type = type;
    this.id   = id;
    this.name = name;
    this.props = new Value[type.slots.length];
    for (int i = 0; i < props.length; ++i)
      props[i] = defaultValue(type.slots[i]);
  }

  // the one object of that id in the same app / session, or null
  protected abstract Component lookup(int id);

  public int id() { return id; }

  public String name() { return name; }

  // -1 for the root
  public int parentId() { return parentId; }

  public int[] childrenIds() { return childrenIds.clone(); }

  // null if the type has no such slot
  public Slot slot(String name)
  {
    for (int i = 0; i < type.slots.length; ++i)
      if (type.slots[i].name.equals(name)) return type.slots[i];
    return null;
  }

  // the current children (ids resolved through lookup)
  public Component[] getChildren()
  {
    java.util.ArrayList<Component> list = new java.util.ArrayList<Component>();
    for (int i = 0; i < childrenIds.length; ++i)
    {
      Component c = lookup(childrenIds[i]);
      if (c != null) list.add(c);
    }
    return list.toArray(new Component[list.size()]);
  }

  // throws for an unknown slot
  public Value get(String name)
  {
    Slot slot = slot(name);
    if (slot == null) throw new IllegalArgumentException("Unknown slot: " + type.qname + "." + name);
    return get(slot);
  }

  // the current value; null for actions
  public Value get(Slot slot) { return props[slot.id]; }

  // ---- storage setters for the subclasses and the code that keeps them up to date ----

  public void set(Slot slot, Value val) { props[slot.id] = val; }

  public void setName(String name) { this.name = name; }

  public void setParentId(int parentId) { this.parentId = parentId; }

  public void setChildrenIds(int[] ids) { this.childrenIds = ids.clone(); }

  // ---- value helpers ----

  // initial value of a slot: its default, or the type's default (Str for asStr Buf slots); null for actions
  public static Value defaultValue(Slot slot)
  {
    if (slot.isAction()) return null;
    Value def = slot.def();
    if (def != null) return def;
    if (slot.type.name.equals("Buf") && slot.facets.getb("asStr")) return Str.make("");
    if (!slot.type.kit.name.equals("sys")) return null;
    return Value.defaultForType(Type.predefinedId(slot.type.name));
  }

  // value of a slot from its text form (as in .sax files and manifests)
  public static Value parseValue(Slot slot, String text)
  {
    if (slot.type.name.equals("Buf") && slot.facets.getb("asStr")) return Str.make(text);
    int id = Type.predefinedId(slot.type.name);
    if (!slot.type.kit.name.equals("sys") || id <= 0)
      throw new IllegalArgumentException("Not a value slot: " + slot);
    return Value.defaultForType(id).decodeString(text);
  }

  public String toString() { return name + " [" + id + "] " + type; }

  public Type type;                       // the component's type
  protected int id;                       // component id, 0 for the app
  protected String name;
  protected int parentId = -1;            // -1 for the app
  protected int[] childrenIds = new int[0];
  protected Value[] props;                // by slot id; null for actions
}
