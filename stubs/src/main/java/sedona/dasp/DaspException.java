/*
 * Stand-in for the Sedona library's sedona.dasp.DaspException: a failure of the DASP
 * session layer (no answer from the device, login refused, session lost).
 */
package sedona.dasp;

public class DaspException extends Exception
{
  /** Error code the device sent, -1 when there is none. */
  public int errorCode;

  public DaspException(String msg, int errorCode)
  {
    super(msg);
    this.errorCode = errorCode;
  }
}
