public class Settings
{
  int cursor = -1;
  String label = "";
  int[] values = null;
  int step = 1;
  int limit = 10000;
  int[] keys = null;
  int[] hashes = null;
  int pending = -1;

  public Settings()
  {
  }

  public Settings(String name)
  {
    this.label = name;
  }
}
