/*
 * Stand-in for the Sedona library's sedona.sox.SoxComponentListener: told when a subscribed
 * component changes (mask 1 tree, 2 config, 4 runtime, 8 links).
 */
package sedona.sox;

public interface SoxComponentListener
{
  void changed(SoxComponent c, int mask);
}
