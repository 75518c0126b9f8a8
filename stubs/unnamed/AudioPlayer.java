/*
 * Billing stand-in: the SMS order parameters of the purchase dialog (not audio, despite its
 * name). No operator can be reached here, so the destination and tokens are plain placeholders.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public class AudioPlayer
{
  private static final String DESTINATION="00000000";

  public AudioPlayer(MIDlet midlet)
  {
  }

  public static int getMode()
  {
    return 0;
  }

  /** [0] is the message body prefix, [1] the destination. */
  public static String[] getOrder(int order)
  {
    return new String[] { "ORDER"+order, DESTINATION };
  }

  public static String getUserToken()
  {
    return "0";
  }

  public static String getDeviceToken()
  {
    return "0";
  }

  public static String getVersionToken()
  {
    return "0";
  }

  public static String getChannelToken()
  {
    return "0";
  }

  public static String getCarrierToken()
  {
    return "0";
  }

  /** [0] is the message body, [1] the destination. */
  public String[] buildOrder(int id, int appCode)
  {
    return new String[] { "ORDER"+id+" "+appCode, DESTINATION };
  }
}
