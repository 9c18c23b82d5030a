/*
 * Stand-in for the Sedona library's sedona.sox.ISoxComm: only its nested file-transfer
 * progress callback is used.
 */
package sedona.sox;

public interface ISoxComm
{
  public interface TransferListener
  {
    void progress(int transferred, int total);
  }
}
