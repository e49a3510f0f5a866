// Stand-in for the SMS billing service (the handset's payment SMS). It sends nothing and charges nothing:
// every request answers "unpaid" (false) unless a test sets the answer itself with setAnswer(true).
public final class SmsBilling
{
  static boolean answer = false;
  static int requests = 0;
  static String lastCode = null;
  static String lastTag = null;
  static int lastPrice = 0;

  public static void setAnswer(boolean paid)
  {
    answer = paid;
  }

  public static boolean send(String code, String tag, int price)
  {
    requests++;
    lastCode = code;
    lastTag = tag;
    lastPrice = price;
    return answer;
  }
}
