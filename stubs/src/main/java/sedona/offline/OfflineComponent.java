// Stand-in for the Sedona library's sedona.offline.OfflineComponent: a component
// of an OfflineApp (an app read from a .sax or .sab file).
package sedona.offline;

import sedona.Component;
import sedona.Type;

public class OfflineComponent extends Component
{
  // the component is not yet part of the app: use OfflineApp.add
  OfflineComponent(OfflineApp app, Type type, int id, String name)
  {
    super(type, id, name);
    this.app = app;
  }

  public OfflineComponent lookup(int id) { return app.lookup(id); }

  // the child of that name, or null
  public OfflineComponent child(String name)
  {
    for (int i = 0; i < childrenIds.length; ++i)
    {
      OfflineComponent c = app.lookup(childrenIds[i]);
      if (c != null && c.name().equals(name)) return c;
    }
    return null;
  }

  // null for the app
  public OfflineComponent parent() { return parentId < 0 ? null : app.lookup(parentId); }

  // the path from the app, "/service/plat"; "/" for the app
  public String path()
  {
    OfflineComponent p = parent();
    if (p == null) return "/";
    String pp = p.path();
    return (pp.equals("/") ? "" : pp) + "/" + name();
  }

  OfflineApp app;
}
