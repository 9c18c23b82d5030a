// Stand-in for the Sedona library's sedona.Link: a link from one component slot to another.
package sedona;

public class Link
{
  public Link(int fromCompId, int fromSlotId, int toCompId, int toSlotId)
  {
    this.fromCompId = fromCompId;
    this.fromSlotId = fromSlotId;
    this.toCompId   = toCompId;
    this.toSlotId   = toSlotId;
  }

  public boolean equals(Object obj)
  {
    if (!(obj instanceof Link)) return false;
    Link x = (Link)obj;
    return fromCompId == x.fromCompId && fromSlotId == x.fromSlotId &&
           toCompId == x.toCompId && toSlotId == x.toSlotId;
  }

  public int hashCode()
  {
    return (fromCompId << 24) ^ (fromSlotId << 16) ^ (toCompId << 8) ^ toSlotId;
  }

  public String toString()
  {
    return fromCompId + "." + fromSlotId + " -> " + toCompId + "." + toSlotId;
  }

  public int fromCompId;
  public int fromSlotId;
  public int toCompId;
  public int toSlotId;
}
