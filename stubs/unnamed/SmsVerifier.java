/*
 * Billing stand-in: sends the purchase SMS. No billing service can be reached here, so every
 * purchase answers unpaid.
 */
package unnamed;

public class SmsVerifier
{
  /** Stays false; only code among the tests may set it. */
  static boolean paid=false;

  public static boolean sendText(String destination, String body)
  {
    return paid;
  }
}
