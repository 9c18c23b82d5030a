// Stand-in for the Sedona library's sedona.Slot: a property or action of a Type,
// built from a SlotManifest when a Schema is loaded.
package sedona;

import sedona.manifest.SlotManifest;

public class Slot
{
  Slot(Type parent, SlotManifest manifest, Type type)
  {
    this.parent   = parent;
    this.manifest = manifest;
    this.name     = manifest.name;
    this.id       = manifest.id;
    this.type     = type;
    this.facets   = manifest.facets;
  }

  public boolean isAction() { return manifest.flags.indexOf('a') >= 0; }

  public boolean isProp() { return !isAction(); }

  // default value from the manifest, or null when it gives none
  public Value def()
  {
    if (manifest.def == null || isAction()) return null;
    return Component.parseValue(this, manifest.def);
  }

  public String toString() { return parent.qname + "." + name; }

  final Type parent;          // declaring type
  public final String name;
  public final int id;
  public final Type type;
  public final Facets facets;
  public final SlotManifest manifest;
}
