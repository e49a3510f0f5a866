//: 游戏数据
public class GameData
{
    /**
     * Index-like shorts such as nextIndex, prevIndex, slot, index and ref start at -1, while scale
     * and depth start at 1 and most byte fields at 0; stage is the only byte that starts at -1.
     */
    short      nextIndex   = -1;
    
    // 名称
    String     text      = "";

    short      prevIndex     = -1;

    short      scale     = 1;

    short      depth     = 1;
    
    byte       byteValue     = 0;

    byte       level      = 0;

    byte       rank   = 0;

    short      slot    = -1;

    byte       tier    = 0;

    short      index     = -1;

    byte       count   = 0;

    short      ref      = -1;

    byte       bias     = 0;

    byte       stage    = -1;

    boolean    locked  = false;

    boolean    hidden   = false;

    boolean    ready;

    byte       phase;

    boolean    enabled;

    byte       mark;

    boolean    visible;

    int        total;

    boolean    empty;

    int        extra;

    boolean    flipped;

    byte       weight  = 0;

    byte       group;

    boolean    special;

    byte       style = 0;

    String     captionText   = "";

    String     messageText   = "";

    String     soundName = "";

    String     queryText = "";

    String     resultText = "";

    String     detailText  = "";

    String     intText    = "";

    String     labelText    = "";

    String     zoneName = "";

    /**
     * Both arrays stay null until they are assigned, unlike the String fields, which start empty,
     * so any reader needs a null check.
     */
    String[]   itemNames       = null;

    String[]   itemValues     = null;
    
    public GameData()
    {
        
    }
    
    /**
     * Sets only the name; every other field keeps its declared default.
     */
    public GameData(String name)
    {
        this.text = name;
    }
}
