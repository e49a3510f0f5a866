/**
 * Holds a label, int arrays and counters; the String constructor sets only label.
 */
public class Settings
{
  int cursor = -1;
  String label = "";
  int[] stats = null;
  int levels = 1;
  int limit = 10000;
  int[] keys = null;
  int[] ids = null;
  int pending = -1;

  public Settings()
  {
  }

  public Settings(String name)
  {
    this.label = name;
  }
}
