/*
 * Stand-in for the Sedona library's sedona.sox.SoxComponent: the client-side copy of one
 * component of the app running on the device. SoxClient keeps one object per component id
 * per session and refreshes its name, children, values and links from the device.
 */
package sedona.sox;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import sedona.Bool;
import sedona.Component;
import sedona.Double;
import sedona.Float;
import sedona.Int;
import sedona.Link;
import sedona.Schema;
import sedona.Slot;
import sedona.Type;
import sedona.Value;
import sedona.offline.OfflineApp;

public class SoxComponent extends Component
{
  SoxComponent(SoxClient client, Type type, int id, String name)
  {
    super(type, id, name);
    this.client = client;
  }

  protected Component lookup(int id)
  {
    return client.lookup(id);
  }

  /** The parent, null for the app. */
  public SoxComponent parent()
  {
    return parentId < 0 ? null : client.lookup(parentId);
  }

  public SoxComponent[] children()
  {
    Component[] kids = getChildren();
    SoxComponent[] r = new SoxComponent[kids.length];
    for (int i = 0; i < kids.length; i++) r[i] = (SoxComponent)kids[i];
    return r;
  }

  /** Links into and out of this component. */
  public Link[] links()
  {
    return links.clone();
  }

  /** Mask of the categories this component is subscribed to. */
  public int subscription()
  {
    return subscription;
  }

  public int getInt(String name)
  {
    return toInt(get(name));
  }

  public int getInt(Slot slot)
  {
    return toInt(get(slot));
  }

  /** Sets the cached value only, as the library's Component.setInt does; the device is not written. */
  public void setInt(String name, int val)
  {
    Slot slot = slot(name);
    if (slot == null) throw new IllegalArgumentException("Unknown slot: " + type.qname + "." + name);
    set(slot, parseValue(slot, String.valueOf(val)));
  }

  public String getStr(String name)
  {
    return get(name).toString();
  }

  public float getFloat(Slot slot)
  {
    Value v = get(slot);
    if (v instanceof Float) return ((Float)v).val;
    if (v instanceof Double) return (float)((Double)v).val;
    return toInt(v);
  }

  public double getDouble(Slot slot)
  {
    Value v = get(slot);
    if (v instanceof Double) return ((Double)v).val;
    if (v instanceof Float) return ((Float)v).val;
    return toInt(v);
  }

  private static int toInt(Value v)
  {
    if (v instanceof Int) return ((Int)v).val;
    if (v instanceof sedona.Byte) return ((sedona.Byte)v).val;
    if (v instanceof sedona.Short) return ((sedona.Short)v).val;
    if (v instanceof sedona.Long) return (int)((sedona.Long)v).val;
    if (v instanceof Bool) return ((Bool)v).val ? 1 : 0;
    throw new IllegalStateException("Not an integer value: " + v);
  }

  public void dump()
  {
    System.out.println(this + " parent=" + parentId + " subscription=0x" + Integer.toHexString(subscription));
    for (int i = 0; i < type.slots.length; i++)
    {
      Slot s = type.slots[i];
      System.out.println("  " + s.name + (s.isAction() ? " (action)" : " = " + get(s)));
    }
    int[] kids = childrenIds();
    for (int i = 0; i < kids.length; i++) System.out.println("  child " + kids[i]);
    for (int i = 0; i < links.length; i++) System.out.println("  link " + links[i]);
  }

  /**
   * Writes the app this component roots (the device's app when called on the root) as a .sax
   * file with the given schema and links. The flag of the library's signature is not used.
   */
  public void encodeAppXml(File file, boolean nochk, Schema schema, List links) throws Exception
  {
    OfflineApp.encodeAppXml(file, this, schema, links != null ? links : new ArrayList<Link>());
  }

  final SoxClient client;
  Link[] links = new Link[0];
  int subscription;
  public SoxComponentListener listener;
}
