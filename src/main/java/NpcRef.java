//: 游戏数据
public class NpcRef
{
    /**
     * Most fields here are filled from one /Skill record by ResourceLoader.loadSkills in file
     * order; the initial values are what a record made with either constructor keeps.
     */
    short      nextIndex   = -1;
    
    // 名称
    String     name      = "";

    short      linkOne     = -1;

    short      stackLimit     = 1;

    short      rangeMode     = 1;
    
    byte       targetType     = 0;

    byte       levelReq      = 0;

    byte       bonusRate   = 0;

    short      linkTwo    = -1;

    byte       bonusType    = 0;

    short      linkThree     = -1;

    byte       statusValue   = 0;

    short      ref      = -1;

    byte       chanceA     = 0;

    byte       tint    = -1;

    boolean    persistent  = false;

    boolean    clearStatus   = false;

    boolean    hasBonus;

    byte       chanceB;

    boolean    hasPower;

    byte       mark;

    boolean    hasRecover;

    int        power;

    boolean    hasPoison;

    int        recover;

    boolean    hasDebuff;

    byte       weight  = 0;

    byte       group;

    boolean    onlyDead;

    byte       style = 0;

    String     description   = "";

    String     countText   = "";

    String     soundName = "";

    String     queryText = "";

    String     resultText = "";

    String     text  = "";

    String     intText    = "";

    String     labelText    = "";

    String     zoneName = "";

    /**
     * Both arrays stay null until loadSkills reads each one as a short count followed by that many
     * strings.
     */
    String[]   names       = null;

    String[]   costsA     = null;
    
    public NpcRef()
    {
        
    }
    
    /**
     * Sets only the name, so stackLimit and rangeMode stay 1 and nextIndex, ref, tint and the
     * three links stay -1.
     */
    public NpcRef(String name)
    {
        this.name = name;
    }
}
