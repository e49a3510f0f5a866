import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// The central game object: state, data tables and the helpers every screen calls.
public final class GameScreen
{
  GameCanvas canvas = null;

  // top-level state machine (volatile: GameCanvas's thread waits on currentState and paused and steps subPhase)
  volatile int currentState = 0;
  int prevState = 0;
  volatile int subPhase = 1;
  int screenState = 401;
  volatile boolean paused = false;
  boolean pauseRequested = false;
  boolean needsRedraw = true;
  boolean loading = false;
  int tickCount = 0;

  // screen
  int screenWidth = 0;
  int screenHeight = 0;
  // the screen size under the names other files read (set with screenWidth / screenHeight)
  int width = 0;
  int height = 0;
  Graphics graphics = null;
  Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  int fontHeight = this.font.getHeight();
  Random random = new Random();

  // sound
  SoundPlayer sound = null;
  SoundPlayer soundPlayer = null;
  String songName = null;
  String nextSong = null;
  String mapMusic = null;

  // parts
  EventRunner updater = null;
  EventRunner eventRunner = null;
  StateUpdater stateUpdater = null;
  ResourceHandler resourceHandler = null;
  GameScreenController controller = null;
  BattleController loadingScreen = null;
  BattleRenderer shop = null;
  InputStateMachine overlayScreen = null;
  TransitionController transitions = null;
  TransitionController transition = null;
  ScreenRenderer2 hud = null;
  ScreenRenderer2 battleRenderer = null;
  ResultScreen messageBox = null;
  ResultScreen resultScreen = null;

  // data tables
  GameState state = new GameState();
  EntryTable sprites = new EntryTable();
  SlotTable map = new SlotTable();
  TileMap protos = new TileMap();
  UnitTable units = new UnitTable();
  ItemLoader itemTable = new ItemLoader();
  // the same tables under the names other files use
  EntryTable tiles = sprites;
  EntryTable anims = sprites;
  EntryTable animations = sprites;
  UnitTable playerData = units;
  TileMap npcTable = protos;
  ItemLoader catalog = itemTable;
  ItemLoader items = itemTable;
  ItemLoader itemDb = itemTable;
  UnitTable battle = units;
  SlotTable slots = map;
  UnitTable table = units;
  TileMap characters = protos;
  GameState assets = state;
  GameState gameState = state;
  short[] chainIds = new short[0];
  Vector floatingTexts = new Vector();

  // shared battle / menu / purchase values
  int phase = 0;
  int menuIndex = 0;
  int mode = 0;
  int currentWindow = 0;
  int smsPrice = 1;
  int needCount = 0;
  int currentCount = 0;
  boolean buyPending = false;
  boolean shipPending = false;

  public GameScreen(GameCanvas canvas)
  {
    this.canvas = canvas;
  }

  // ---- battle
  // ---- battle tables (loaded by ResourceLoader.loadSkills / loadProfessionNames)
  NpcRef[] skills = new NpcRef[0];
  Settings[] professions = new Settings[0];

  // ---- battle state (BattleController / BattleRenderer)
  int actorIndex = 0;
  int selectedTarget = 0;
  int roundTicks = 0;
  int menuChoice = 0;
  int menuCount = 5;
  int skillIndex = 0;
  int skillMax = -1;
  int itemMax = -1;
  int pendingId = -1;
  int pendingIndex = 0;
  int autoAction = -1;
  int waitTicks = 0;
  int waitLimit = 10;
  int attacksThisTurn = 0;
  int counterAttacks = 0;
  int advanceCount = 0;
  int frameDivisor = 100;
  int turnCount = 0;
  int attackFrames = 6;
  boolean battleRunning = false;
  boolean battleFailed = false;
  boolean showFinish = false;
  String pendingText = null;
  String pendingDialog = null;
  String hpName = "HP";
  String mpName = "MP";
  int[] tintBuffer = null;
  Vector logLines = new Vector();
  boolean roundResult = false;
  int goldTotal = 0;
  int goldMultiplier = 1;
  int rewardItemCursor = 0;
  int rewardItemsPerPage = 4;
  int scrollTarget = 0;
  int retryFlag = 0;
  int revivePrice = 2;
  int commandMenuX = -320;
  int rewardPanelX = -320;
  int itemListX = -320;
  int skillListX = -320;
  boolean singlePanelMode = false;
  int transitionType = -1;
  int transitionStep = 0;
  int transitionSteps = 8;
  int backgroundId = -1;
  int weather = 0;
  boolean menuSoftKeys = false;
  boolean battleSoftKeys = true;
  Font boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
  // marker in a floating text drawn as an icon (critical hits; ScreenRenderer2 uses it too)
  String iconTag = "#";

  // battle messages, shown one after the other (BattleController waits until the queue is empty)
  Vector messageQueue = new Vector();
  int messageTicks = 0;

  // skill record; an empty record (no effects) for an unknown id
  public NpcRef findNpcRecord(int id)
  {
    if (this.skills != null)
    {
      if (id >= 0 && id < this.skills.length && this.skills[id] != null && this.skills[id].nextIndex == id)
      {
        return this.skills[id];
      }
      for (int i = 0; i < this.skills.length; i++)
      {
        if (this.skills[i] != null && this.skills[i].nextIndex == id)
        {
          return this.skills[i];
        }
      }
      if (id >= 0 && id < this.skills.length && this.skills[id] != null)
      {
        return this.skills[id];
      }
    }
    NpcRef empty = new NpcRef();
    empty.costsA = new String[] {"0", "0"};
    empty.names = new String[] {"0"};
    return empty;
  }

  // profession record of job `classId` (level is the level asked for); never null
  public Settings findProto(int classId, int level)
  {
    if (this.professions != null && classId >= 0 && classId < this.professions.length && this.professions[classId] != null)
    {
      Settings proto = this.professions[classId];
      if (proto.stats == null)
      {
        proto.stats = new int[15];
      }
      if (proto.ids == null)
      {
        proto.ids = new int[0];
      }
      if (proto.keys == null)
      {
        proto.keys = new int[0];
      }
      return proto;
    }
    Settings none = new Settings("");
    none.stats = new int[15];
    none.ids = new int[0];
    none.keys = new int[0];
    return none;
  }

  // the skill ids character `protoId` knows at `level`
  public int[] getAllDrops(int protoId, int level)
  {
    if (protoId < 0 || this.protos.dataIds == null || protoId >= this.protos.dataIds.length)
    {
      return new int[0];
    }
    Settings proto = this.findProto(this.protos.dataIds[protoId], level);
    int count = 0;
    int[] found = new int[proto.ids.length];
    for (int i = 0; i < proto.ids.length; i++)
    {
      if (this.findNpcRecord(proto.ids[i]).levelReq <= level)
      {
        found[count++] = proto.ids[i];
      }
    }
    int[] result = new int[count];
    System.arraycopy(found, 0, result, 0, count);
    return result;
  }

  // integer formula: + - * / % and brackets; anything else counts as 0
  public int evalExpression(String text)
  {
    if (text == null)
    {
      return 0;
    }
    StringBuffer clean = new StringBuffer();
    for (int i = 0; i < text.length(); i++)
    {
      if (text.charAt(i) != ' ')
      {
        clean.append(text.charAt(i));
      }
    }
    int[] pos = new int[1];
    try
    {
      return this.evalSum(clean.toString(), pos);
    }
    catch (Exception e)
    {
      return 0;
    }
  }

  int evalSum(String s, int[] pos)
  {
    int value = this.evalProduct(s, pos);
    while (pos[0] < s.length())
    {
      char c = s.charAt(pos[0]);
      if (c == '+')
      {
        pos[0]++;
        value += this.evalProduct(s, pos);
      }
      else if (c == '-')
      {
        pos[0]++;
        value -= this.evalProduct(s, pos);
      }
      else
      {
        break;
      }
    }
    return value;
  }

  int evalProduct(String s, int[] pos)
  {
    int value = this.evalFactor(s, pos);
    while (pos[0] < s.length())
    {
      char c = s.charAt(pos[0]);
      if (c == '*')
      {
        pos[0]++;
        value *= this.evalFactor(s, pos);
      }
      else if (c == '/' || c == '%')
      {
        pos[0]++;
        int d = this.evalFactor(s, pos);
        if (d != 0)
        {
          value = c == '/' ? value / d : value % d;
        }
      }
      else
      {
        break;
      }
    }
    return value;
  }

  int evalFactor(String s, int[] pos)
  {
    if (pos[0] >= s.length())
    {
      return 0;
    }
    char c = s.charAt(pos[0]);
    if (c == '-')
    {
      pos[0]++;
      return -this.evalFactor(s, pos);
    }
    if (c == '+')
    {
      pos[0]++;
      return this.evalFactor(s, pos);
    }
    if (c == '(')
    {
      pos[0]++;
      int value = this.evalSum(s, pos);
      if (pos[0] < s.length() && s.charAt(pos[0]) == ')')
      {
        pos[0]++;
      }
      return value;
    }
    int value = 0;
    boolean digits = false;
    while (pos[0] < s.length() && s.charAt(pos[0]) >= '0' && s.charAt(pos[0]) <= '9')
    {
      value = value * 10 + (s.charAt(pos[0]) - '0');
      pos[0]++;
      digits = true;
    }
    if (!digits)
    {
      // unknown word: skip it
      while (pos[0] < s.length() && "+-*/%()".indexOf(s.charAt(pos[0])) < 0)
      {
        pos[0]++;
      }
    }
    return value;
  }

  // puts the stat values of `unit` in place of the stat names (longest names first)
  public String replaceTokens(String text, int unit)
  {
    if (text == null || this.attributeNames == null || unit < 0 || unit >= this.units.stats.length)
    {
      return text;
    }
    int n = Math.min(this.attributeNames.length, this.units.stats[unit].length);
    boolean[] done = new boolean[n];
    for (int round = 0; round < n; round++)
    {
      int best = -1;
      for (int k = 0; k < n; k++)
      {
        if (!done[k] && this.attributeNames[k] != null && (best < 0 || this.attributeNames[k].length() > this.attributeNames[best].length()))
        {
          best = k;
        }
      }
      if (best < 0)
      {
        break;
      }
      done[best] = true;
      String name = this.attributeNames[best];
      if (name.length() == 0)
      {
        continue;
      }
      String value = String.valueOf(this.units.stats[unit][best]);
      int at = text.indexOf(name);
      while (at >= 0)
      {
        text = text.substring(0, at) + value + text.substring(at + name.length());
        at = text.indexOf(name, at + value.length());
      }
    }
    return text;
  }

  // comma separated list ("" -> none)
  String[] splitList(String text)
  {
    Vector parts = new Vector();
    if (text != null && text.length() > 0)
    {
      int start = 0;
      int at = text.indexOf(',', start);
      while (at >= 0)
      {
        parts.addElement(text.substring(start, at));
        start = at + 1;
        at = text.indexOf(',', start);
      }
      parts.addElement(text.substring(start));
    }
    String[] result = new String[parts.size()];
    parts.copyInto(result);
    return result;
  }

  int attributeIndex(String name)
  {
    if (this.attributeNames != null && name != null)
    {
      for (int k = 0; k < this.attributeNames.length; k++)
      {
        if (name.equals(this.attributeNames[k]))
        {
          return k;
        }
      }
    }
    return -1;
  }

  // statusAmounts slot of a timed change of stat `stat` (+1 for a lowering), -1 if none
  int statusSlot(int stat)
  {
    switch (stat)
    {
      case 6: return 2;
      case 7: return 4;
      case 8: return 6;
      case 9: return 8;
      case 12: return 10;
      case 10:
      case 11: return 12;
    }
    return -1;
  }

  // changes one stat of a unit; turns > 0 makes it a timed status; permanent also raises the maximum
  void changeStat(int unit, int stat, int value, int turns, boolean permanent)
  {
    if (stat < 0 || stat >= this.units.stats[unit].length)
    {
      return;
    }
    int slot = this.statusSlot(stat);
    if (turns > 0 && slot >= 0)
    {
      if (value < 0)
      {
        slot++;
      }
      this.units.statusAmounts[unit][slot] = value;
      this.units.statusTimers[unit][slot] = turns;
      return;
    }
    if (permanent)
    {
      this.units.baseStats[unit][stat] += value;
    }
    this.units.stats[unit][stat] += value;
    if (stat <= 1)
    {
      this.units.stats[unit][stat] = Math.max(0, Math.min(this.units.stats[unit][stat], this.units.baseStats[unit][stat]));
      if (value != 0)
      {
        this.showFloatText(unit, (value > 0 ? "+" : "") + value, stat == 0 ? 65280 : 3381759);
      }
    }
  }

  // applies an effect block {stat names, values, turns, message} to `unit`
  public void addActionLine(String[] lines, int unit, boolean permanent)
  {
    if (lines == null || unit < 0 || unit >= this.units.unitIds.length)
    {
      return;
    }
    String[] keys = this.splitList(lines[0]);
    String[] values = this.splitList(lines[1]);
    String[] turns = this.splitList(lines[2]);
    for (int k = 0; k < keys.length && k < values.length; k++)
    {
      int stat = this.attributeIndex(keys[k]);
      if (stat >= 0)
      {
        int value = this.evalExpression(this.replaceTokens(values[k], unit));
        int time = k < turns.length ? this.evalExpression(turns[k]) : 0;
        this.changeStat(unit, stat, value, time, permanent);
      }
    }
    if (lines[3] != null && lines[3].length() > 0)
    {
      this.showMessage(lines[3]);
    }
  }

  public void addActionLine(String[] lines, int unit)
  {
    this.addActionLine(lines, unit, false);
  }

  // one skill hit on `target`: HP change = damage (+power in its direction) + recover; the other stats as addActionLine. Returns the HP change
  public int applyEffects(String[] lines, int target, boolean permanent, int damage, int power, int recover, boolean critical, NpcRef skill)
  {
    int change = damage + (damage < 0 ? -power : power) + recover;
    String[] keys = this.splitList(lines[0]);
    String[] values = this.splitList(lines[1]);
    String[] turns = this.splitList(lines[2]);
    for (int k = 0; k < keys.length; k++)
    {
      int stat = this.attributeIndex(keys[k]);
      if (stat == 0)
      {
        int hp = this.units.stats[target][0];
        this.units.stats[target][0] = Math.max(0, Math.min(hp + change, this.units.baseStats[target][0]));
        String text = String.valueOf(Math.abs(change));
        if (critical && this.iconTag != null)
        {
          text = this.iconTag + text;
        }
        this.showFloatText(target, change > 0 ? "+" + text : text, change > 0 ? 65280 : 16711680);
      }
      else if (stat > 0 && k < values.length)
      {
        int value = this.evalExpression(this.replaceTokens(values[k], target));
        int time = k < turns.length ? this.evalExpression(turns[k]) : 0;
        this.changeStat(target, stat, value, time, permanent);
      }
    }
    if (lines[3] != null && lines[3].length() > 0)
    {
      this.showMessage(lines[3]);
    }
    return change;
  }

  // true with probability num/den
  public boolean chance(int num, int den)
  {
    return this.randomBelow(den) < num;
  }

  public int randomBelow(int n)
  {
    if (n <= 0)
    {
      return 0;
    }
    return (this.random.nextInt() >>> 1) % n;
  }

  public int getRandomBound()
  {
    return 1000;
  }

  public void fill(int[] array, int value)
  {
    for (int i = 0; array != null && i < array.length; i++)
    {
      array[i] = value;
    }
  }

  // item index of item key `key` (itemTable.keys); -1 if unknown
  public int findItemIndex(int key)
  {
    if (this.itemTable.keys != null)
    {
      for (int i = 0; i < this.itemTable.keys.length; i++)
      {
        if (this.itemTable.keys[i] == key)
        {
          return i;
        }
      }
    }
    if (this.itemTable.names != null && key >= 0 && key < this.itemTable.names.length)
    {
      return key;
    }
    return -1;
  }

  // icon animation of an item (-1: none)
  public int getItemIcon(int itemId)
  {
    if (this.itemTable.sizes != null && itemId >= 0 && itemId < this.itemTable.sizes.length)
    {
      return this.itemTable.sizes[itemId];
    }
    return -1;
  }

  // queue a battle message
  public void showMessage(String text)
  {
    if (text != null && text.length() > 0)
    {
      this.messageQueue.addElement(text);
    }
  }

  // the first queued message at the top of the battle screen; removed after 15 frames
  public void drawMessages()
  {
    if (this.messageQueue.size() == 0)
    {
      this.messageTicks = 0;
      return;
    }
    String text = (String) this.messageQueue.elementAt(0);
    int w = Math.min(this.screenWidth - 8, this.font.stringWidth(text) + 12);
    int h = this.fontHeight + 6;
    int x = this.screenWidth - w >> 1;
    this.setClipping(false);
    this.drawBrightBox(x, 4, w, h);
    this.drawCenteredText(text, this.screenWidth - this.font.stringWidth(text) >> 1, 7, 0, 16777215);
    if (++this.messageTicks >= 15)
    {
      this.messageTicks = 0;
      this.messageQueue.removeElementAt(0);
    }
  }

  // floating text over a battle unit, from the bottom of its picture (enemy rows may start above the screen)
  public void showFloatText(int unit, String text, int color)
  {
    if (unit < 0 || unit >= this.units.unitIds.length || text == null)
    {
      return;
    }
    int anim = this.units.protoIds[unit];
    int w = anim >= 0 && anim < this.sprites.widths.length ? this.sprites.widths[anim] : 0;
    int h = anim >= 0 && anim < this.sprites.heights.length ? this.sprites.heights[anim] : 0;
    int x = this.units.colX[unit] + (w - this.font.stringWidth(text) >> 1);
    int y = this.units.rowY[unit] + h - this.fontHeight;
    this.floatingTexts.addElement(new FloatingText(text, color, x, y, 20, 21, 0));
  }

  public void showFloatText(int unit, String text)
  {
    this.showFloatText(unit, text, 16777215);
  }

  // called by the battle renderer while the start/end fade is drawn
  public void onBattleEnd()
  {
    if (this.phase == 14)
    {
      this.floatingTexts.removeAllElements();
      this.messageQueue.removeAllElements();
      this.tintBuffer = null;
    }
  }

  // small HP (red) and MP (blue) bars of a member
  public void drawMemberBars(int member, int barW, int x, int y)
  {
    int hpMax = Math.max(1, this.units.baseStats[member][0]);
    int mpMax = Math.max(1, this.units.baseStats[member][1]);
    this.setClipping(false);
    this.setColor(0);
    this.fillRect(x, y, barW + 2, 8);
    this.setColor(16711680);
    this.fillRect(x + 1, y + 1, Math.max(0, this.units.stats[member][0]) * barW / hpMax, 3);
    this.setColor(3381759);
    this.fillRect(x + 1, y + 4, Math.max(0, this.units.stats[member][1]) * barW / mpMax, 3);
  }

  // dialog with the soft keys 确认 / 返回
  void drawPromptBox(String text)
  {
    this.showMessage(text, false);
    this.drawCenteredText("\u786e\u8ba4", 2, this.screenHeight - this.fontHeight - 2, 0, 16777215);
    this.drawCenteredText("\u8fd4\u56de", this.screenWidth - this.font.stringWidth("\u8fd4\u56de") - 2, this.screenHeight - this.fontHeight - 2, 0, 16777215);
  }

  // SMS purchase prompt (text already holds the SMS fee note)
  public void showSmsPrompt(String text)
  {
    this.drawPromptBox(text);
  }

  // paid-mode purchase prompt
  public void showPaymentPrompt(String text, int price)
  {
    this.drawPromptBox(text);
  }

  // SMS purchase prompt for item `name`
  public void showRequiredItem(String name)
  {
    this.needCount = this.itemTable.costs[this.findItemByName(name)] / this.smsPrice;
    this.drawPromptBox("\u662f\u5426\u8d2d\u4e70" + name + "?\u70b9\u201c\u786e\u8ba4\u201d\u53d1\u9001\u77ed\u4fe1\u8d2d\u4e70\uff0c\u77ed\u4fe1\u8d39" + this.smsPrice + "\u5143/\u6761\uff0c\u5171" + this.needCount + "\u6761(\u4e0d\u542b\u901a\u4fe1\u8d39)\u3002\u5df2\u6210\u529f\u53d1\u9001\u77ed\u4fe1" + this.currentCount + "\u6761\u3002");
  }

  // ---- events
  // map scripts (filled by ResourceLoader.loadEvents; run by EventRunner)
  ScriptEntry[] scripts = new ScriptEntry[0];
  short[] scriptIndex = new short[0];
  byte[] doneFlags = new byte[0];
  short[] blockedIds = new short[0];
  Counters[] triggers = new Counters[0];
  Vector pendingEvents = new Vector();
  short[] queue = null;
  int queueHead = 0;
  int queueCount = 0;
  int queueCapacity = 8;
  int programCounter = 0;
  int charPos = 0;
  int shortPos = 0;
  int intPos = 0;
  int stringPos = 0;
  int actionResult = 0;
  int idleTicks = 0;
  int pauseMs = 0;
  long pauseEnd = 0L;
  long lastTime = 0L;
  boolean inCutscene = false;
  int[] targets = null;

  // scripted walks and camera moves (screenState 412/414)
  int moverIndex = -1;
  int targetX = 0;
  int targetY = 0;
  int targetLayer = 0;
  int stepSpeed = 0;
  boolean freeMove = false;
  int moveKind = 1;
  boolean frozen = false;
  int defaultMapId = 0;

  // cheat-key reader (EventRunner.handleCursor); the real key rows are lost: *#*#*#*#0 shows a float text, *#*#*#*#1 gives 100 gold
  static byte[][] cursorGrid = { { 10, 11, 10, 11, 10, 11, 10, 11, 0 }, { 10, 11, 10, 11, 10, 11, 10, 11, 1 } };
  int cursorCol = 0;
  int cursorRow = 0;
  int giftSlot = 0;
  int textColor = 16777215;
  int colorNormal = textColor;
  int normalColor = textColor;

  // SMS purchase (EventRunner.tick)
  String paymentCode = "";
  boolean waitingForMore = false;
  boolean smsSending = false;

  // NPC values and positions set by scripts (opcodes 16 and 18)
  int[] npcValues = new int[0];
  int[] npcPositions = new int[0];

  public final void addFloatText(String text, int color, int x, int y)
  {
    this.floatingTexts.addElement(new FloatingText(text, color, x, y, 20, 20, 0));
  }

  // Adds amount of an item to the bag; type != 0 also shows it above (x, y)
  public final void giveItem(int x, int y, int itemId, int amount, int type)
  {
    if (itemId < 0 || amount <= 0)
    {
      return;
    }
    this.releaseItem(itemId, amount);
    if (type != 0 && itemId < this.itemTable.names.length && this.itemTable.names[itemId] != null)
    {
      this.addFloatText(this.itemTable.names[itemId].toString() + " x " + amount, this.textColor, x, y);
    }
  }

  public final void moveCamera(int dx, int dy)
  {
    this.cameraX += dx;
    this.cameraY += dy;
  }

  public final void setCameraX(int x)
  {
    this.cameraX = x;
  }

  public final void setCameraY(int y)
  {
    this.cameraY = y;
  }

  // Random number in [min, max]
  public final int randomRange(int min, int max)
  {
    if (max <= min)
    {
      return min;
    }
    return min + Math.abs(this.random.nextInt() % (max - min + 1));
  }

  // True with probability rate / 1000 (encounter roll per step)
  public final boolean randomChanceOf(int rate)
  {
    return Math.abs(this.random.nextInt() % 1000) < rate;
  }

  // Sends one payment SMS through the billing service; true only when it reports the payment done
  public final boolean sendPaymentSms(String code, String tag, int price)
  {
    this.smsSending = true;
    this.canvas.repaint();
    this.canvas.serviceRepaints();
    boolean paid = SmsBilling.send(code, tag, price);
    this.smsSending = false;
    return paid;
  }

  // True when the object's change needs no entry in pendingEvents (none known: every change is kept)
  public final boolean hasOwner(int objIndex)
  {
    return false;
  }

  public final void setNpcValue(int npc, int value)
  {
    if (npc < 0)
    {
      return;
    }
    if (npc >= this.npcValues.length)
    {
      int[] grown = new int[npc + 1];
      System.arraycopy(this.npcValues, 0, grown, 0, this.npcValues.length);
      this.npcValues = grown;
    }
    this.npcValues[npc] = value;
  }

  public final void setNpcPosition(int npc, int position)
  {
    if (npc < 0)
    {
      return;
    }
    if (npc >= this.npcPositions.length)
    {
      int[] grown = new int[npc + 1];
      System.arraycopy(this.npcPositions, 0, grown, 0, this.npcPositions.length);
      this.npcPositions = grown;
    }
    this.npcPositions[npc] = position;
  }

  // Party member npc leaves: its equipment goes back to the bag
  public final void clearNpcItems(int npc)
  {
    if (npc < 0 || npc >= this.protos.slots.length || this.protos.slots[npc] == null)
    {
      return;
    }
    for (int k = 0; k < this.protos.slots[npc].length; k++)
    {
      if (this.protos.slots[npc][k] >= 0)
      {
        this.releaseItem(this.protos.slots[npc][k], 1);
        this.protos.slots[npc][k] = -1;
      }
    }
  }

  // Party member npc leaves the battle roster
  public final void removeFightNpc(int npc)
  {
    for (int i = 0; i < this.units.playerCount; i++)
    {
      if (this.units.unitIds[i] == npc)
      {
        this.units.unitIds[i] = -1;
      }
    }
  }

  // Party member npc is forgotten by the save: its script values are dropped
  public final void unsaveNpc(int npc)
  {
    if (npc >= 0 && npc < this.npcValues.length)
    {
      this.npcValues[npc] = 0;
    }
    if (npc >= 0 && npc < this.npcPositions.length)
    {
      this.npcPositions[npc] = 0;
    }
  }

  // ---- map
  // map exploration: picture tables, camera, ring buffer, level loading (area map, helper B)
  PictureTable pictures = new PictureTable();
  ImageBank imageBank = new ImageBank();
  boolean[] savedLoaded = null;
  boolean[] loadedFlags = null;
  Vector visitedIds = new Vector();
  boolean resuming = false;
  boolean hasStartAction = false;
  StartAction startAction = null;
  String[] attributeNames = new String[0];
  String tipText = "";
  String mapName = "";
  String footerText = "";
  int currentMap = -1;
  int mapWidth = 0;
  int mapHeight = 0;
  int tileSize = 4;
  int speed = 2;
  int cameraX = 0;
  int cameraY = 0;
  int viewWidth = 176;
  int viewHeight = 208;
  Image buffer = null;
  int bufferWidth = 192;
  int bufferHeight = 224;
  int tileWidth = 16;
  int tileHeight = 16;
  int tileStepX = 176;
  int tileStepY = 208;
  int lastCameraX = 0;
  int lastCameraY = 0;
  boolean debug = false;

  public void setViewSize(int width, int height)
  {
    this.viewWidth = width;
    this.viewHeight = height;
    // the ring buffer: whole tiles (a tile drawn across its edge wraps to the other side), as many as the view spans at any offset
    this.bufferWidth = (width + (this.tileWidth << 1) - 1) / this.tileWidth * this.tileWidth;
    this.bufferHeight = (height + (this.tileHeight << 1) - 1) / this.tileHeight * this.tileHeight;
    this.tileStepX = width;
    this.tileStepY = height;
    this.buffer = null;
  }

  public void centerCamera()
  {
    int player = this.map.getCurrentIndex();
    if (player < 0 || this.map.width == null || player >= this.map.width.length)
    {
      return;
    }
    this.cameraX = this.map.width[player] - (this.viewWidth >> 1);
    this.cameraY = this.map.height[player] - (this.viewHeight >> 1);
    this.cameraX = Math.max(0, Math.min(this.mapWidth - this.viewWidth, this.cameraX));
    this.cameraY = Math.max(0, Math.min(this.mapHeight - this.viewHeight, this.cameraY));
  }

  // progress bar of a level load: loadTotal is 100 %, maxLag the step of one regenTick
  public void setCountdown(int total, int step)
  {
    this.loadTotal = total;
    this.maxLag = step;
    this.loadTarget = 0;
    this.loadProgress = 0;
  }

  public void regenTick()
  {
    this.loadTarget = Math.min(this.loadTotal, this.loadTarget + this.maxLag);
    this.canvas.repaint();
    this.canvas.serviceRepaints();
  }

  public void finishRegen()
  {
    this.loadTarget = this.loadTotal;
    this.loadProgress = this.loadTotal;
    this.canvas.repaint();
    this.canvas.serviceRepaints();
  }

  // called by ProgressBar.paint() on the cleared screen: the loading tip above the bar
  public void loadStep()
  {
    if (this.tipText != null && this.tipText.length() > 0)
    {
      this.setColor(16777215);
      this.drawText(this.tipText, this.screenWidth - this.font.stringWidth(this.tipText) >> 1, this.screenHeight >> 1, 20);
    }
  }

  // draw map sprite `sprite` (picture, animation or character) at (x, y); g == null means the paint Graphics.
  // (w, h) != 0: drawing into the ring buffer, so a sprite crossing the buffer edge is drawn wrapped as well.
  public void drawIcon(Graphics g, int sprite, int x, int y, int w, int h)
  {
    if (g == null)
    {
      this.setClipping(false); // renderFrame leaves the clip of its last buffer piece
    }
    if (sprite < 0 || this.map.kind == null || sprite >= this.map.kind.length)
    {
      return;
    }
    int sw = this.map.resolveFirst(this, sprite);
    int sh = this.map.resolveSecond(this, sprite);
    this.drawIconAt(g, sprite, x, y);
    if (w != 0 && h != 0)
    {
      boolean wrapX = x + sw > this.bufferWidth;
      boolean wrapY = y + sh > this.bufferHeight;
      if (wrapX)
      {
        this.drawIconAt(g, sprite, x - this.bufferWidth, y);
      }
      if (wrapY)
      {
        this.drawIconAt(g, sprite, x, y - this.bufferHeight);
      }
      if (wrapX && wrapY)
      {
        this.drawIconAt(g, sprite, x - this.bufferWidth, y - this.bufferHeight);
      }
    }
  }

  void drawIconAt(Graphics g, int sprite, int x, int y)
  {
    Graphics gr = g;
    if (gr == null)
    {
      gr = this.graphics;
    }
    if (this.map.kind[sprite] == 1)
    {
      Image image = this.pictures.images[this.map.refs[sprite]];
      if (image != null && gr != null)
      {
        gr.drawImage(image, x, y, 20);
      }
    }
    else if (this.map.kind[sprite] == 2)
    {
      this.drawAnimation(g, this.map.refs[sprite], this.map.tiles[sprite], x, y, 0, 0);
    }
    else if (this.map.kind[sprite] == 3)
    {
      this.drawAnimation(g, this.protos.speeds[this.map.refs[sprite]], this.map.tiles[sprite], x, y, 0, 0);
    }
  }

  public void fillStrings(String[] array, String value)
  {
    for (int i = 0; i < array.length; i++)
    {
      array[i] = value;
    }
  }

  // ---- menu
  // in-game menu (InputStateMachine / MenuPanel) state
  int modeTicks = 0;
  int holdTicks = 0;
  int menuSize = 5; // last main-menu tab: 5, or 6 (with 转职) when paymentMode
  int selectedIndex = 0;
  int savedIndex = 0;
  int maxIndex = 0;
  int subIndex = 0;
  int subCount = 6;
  int sizeIndex = 0;
  int sizeMax = -1;
  int actionIndex = 0;
  int actionMax = 2;
  int groupIndex = 0;
  int groupMax = 3;
  int itemIndex = -1;
  int lastIndex = -1;
  int kindIndex = 0;
  int kindMax = 0;
  int[] kinds = new int[0];
  int bonusIndex = 0;
  int bonusMax = 0;
  int groupCursor = 0;
  int count6 = 2;
  int chosenGroup = 0;
  int pickPos = 0;
  int pickMax = 1;
  int[] pickedIds = new int[] {-1, -1};
  int[][] lists = new int[1][0];
  int listGroup = 0;
  int listIndex = -1;
  int[] labelA = new int[] {25};
  int[] labelB = new int[] {8};
  int pickedId = -1;
  boolean pickedFound = false;
  int rowIndex = 0;
  int innerIndex = -1;
  int innerMax = -1;
  int cursorPos = 0;
  int tab = 0;
  int tabMax = 2;
  int menuLimit = -1;
  boolean paymentMode = false;
  boolean pendingExit = false;
  boolean warned = false;
  int multiple = 1;
  int maxMultiple = 1;
  int totalCost = 0;
  int qtyFrameA = 0;
  int qtyFrameB = 0;
  int shift = 320;
  int tabScroll = -320;
  int panelX = -320;
  int charScrollX = -320;
  int itemsX = -320;
  int archiveX = -320;
  int shopX = -320;
  int transferX = -320;
  int craftX = -320;
  int offsetI = -320;
  int offsetJ = -320;
  // forge: refine material item ids -> success percent; recipes pairs[0][k] + pairs[1][k] -> pairs[2][k]
  int[] moneyKeys = new int[0];
  int[] moneyValues = new int[0];
  short[][] pairs = new short[3][0];
  // menu panel look
  int titleColor = 1116937;
  int traitColor = 5592405;
  boolean compactTabs = false;
  int expMultiplier = 1;
  String[] charTraitNames = new String[] {"查看", "更换", "卸下"};
  String[] itemTraitNames = new String[] {"使用", "装备", "炼制", "炼制", "出售"};
  int animFrame = 0;
  int animFrameB = 0;

  // item bag: owned count per item id (allocated to the item table size)
  int[] bagCounts = new int[0];
  // shop lists: tab 0 (paid by SMS), tab 1 (paid in token items), gold tab
  int[] smsShop = null;
  int[] tokenShop = null;
  int[] goldShop = null;
  int[] shopList = null;
  static final String[] SMS_ITEM_NAMES = new String[] {"快乐大礼包", "《碎碎神功》", "大雕的牌照", "船夫的旧船票", "《易筋经》", "经验双倍"};
  // the SMS page of the paymentMode edition: its purchase checks expect 4倍经验, 黄金飞龙, 立刻升10级, 采集精灵, 无敌作弊组合 at 2, 4, 6, 7, 9
  static final String[] PAID_ITEM_NAMES = new String[] {"快乐大礼包", "《碎碎神功》", "4倍经验", "《易筋经》", "黄金飞龙", "经验双倍", "立刻升10级", "采集精灵", "神之金属", "无敌作弊组合"};
  // item screen category -> item kind (icons 25/8, 27/18, 26/24, 28/23)
  static final int[] CATEGORY_KINDS = new int[] {3, 1, 2, 0};

  private int[] bag() {
    int n = this.itemTable.names == null ? 0 : this.itemTable.names.length;
    if (this.bagCounts.length < n) {
      int[] grown = new int[n];
      System.arraycopy(this.bagCounts, 0, grown, 0, this.bagCounts.length);
      this.bagCounts = grown;
    }
    return this.bagCounts;
  }

  public int getItemCount(int id) {
    int[] counts = this.bag();
    if (id < 0 || id >= counts.length) {
      return 0;
    }
    return counts[id];
  }

  public int getMoneyId() {
    return this.itemTable.goldItem;
  }

  public int getCurrentItemCount() {
    return this.getItemCount(this.getMoneyId());
  }

  // add n of item id to the bag; ids < 0 (empty slots) are ignored
  public void releaseItem(int id, int n) {
    int[] counts = this.bag();
    if (id < 0 || id >= counts.length) {
      return;
    }
    counts[id] += n;
    if (counts[id] > 99999999) {
      counts[id] = 99999999;
    }
  }

  public void addItemToBag(int id, int n, boolean notify) {
    this.releaseItem(id, n);
    if (notify && id >= 0 && id < this.bag().length) {
      this.floatingTexts.addElement(new FloatingText(this.itemTable.names[id] + " x " + n, 16776960, this.screenWidth >> 1, this.screenHeight >> 1, 0, 20, 0));
    }
  }

  // remove n of item id (also spends gold)
  public void adjustItem(int id, int n) {
    int[] counts = this.bag();
    if (id < 0 || id >= counts.length) {
      return;
    }
    counts[id] -= n;
    if (counts[id] < 0) {
      counts[id] = 0;
    }
  }

  public int findItemByName(String name) {
    if (name == null || this.itemTable.names == null) {
      return -1;
    }
    for (int i = 0; i < this.itemTable.names.length; i++) {
      if (this.itemTable.names[i] != null && this.itemTable.names[i].toString().equals(name)) {
        return i;
      }
    }
    return -1;
  }

  // owned items of item kind `kind`
  public int[] itemsByKind(int kind) {
    int[] counts = this.bag();
    int n = 0;
    for (int i = 0; i < counts.length; i++) {
      if (counts[i] > 0 && i != this.getMoneyId() && this.itemTable.kinds[i] == kind) {
        n++;
      }
    }
    int[] list = new int[n];
    n = 0;
    for (int i = 0; i < counts.length; i++) {
      if (counts[i] > 0 && i != this.getMoneyId() && this.itemTable.kinds[i] == kind) {
        list[n++] = i;
      }
    }
    return list;
  }

  public int[] sellableItems() {
    return this.itemsByKind(3);
  }

  public int[] listItemsByType(int cat) {
    if (cat < 0 || cat >= CATEGORY_KINDS.length) {
      return new int[0];
    }
    return this.itemsByKind(CATEGORY_KINDS[cat]);
  }

  private int[] itemsNamed(String[] names) {
    int n = 0;
    int[] ids = new int[names.length];
    for (int i = 0; i < names.length; i++) {
      int id = this.findItemByName(names[i]);
      if (id >= 0) {
        ids[n++] = id;
      }
    }
    int[] list = new int[n];
    System.arraycopy(ids, 0, list, 0, n);
    return list;
  }

  private int[] itemsWithFlag(int flag) {
    int total = this.itemTable.itemFlags == null ? 0 : this.itemTable.itemFlags.length;
    int n = 0;
    for (int i = 0; i < total; i++) {
      if (this.itemTable.itemFlags[i] == flag && this.itemTable.costs[i] > 0) {
        n++;
      }
    }
    int[] list = new int[n];
    n = 0;
    for (int i = 0; i < total; i++) {
      if (this.itemTable.itemFlags[i] == flag && this.itemTable.costs[i] > 0) {
        list[n++] = i;
      }
    }
    return list;
  }

  // shop tab 0: products paid by SMS
  public int[] getBaseIds() {
    if (this.smsShop == null || this.smsShop.length == 0) {
      this.smsShop = this.itemsNamed(this.paymentMode ? PAID_ITEM_NAMES : SMS_ITEM_NAMES);
    }
    return this.smsShop;
  }

  // shop tab 1: items paid in token items (itemTable.tokenItem)
  public int[] getIds() {
    if (this.tokenShop == null || this.tokenShop.length == 0) {
      this.tokenShop = this.itemsWithFlag(2);
    }
    return this.tokenShop;
  }

  // gold tab: the merchant's list from setTargets, else the default goods
  public int[] getIdList() {
    if (this.shopList != null) {
      return this.shopList;
    }
    if (this.goldShop == null || this.goldShop.length == 0) {
      this.goldShop = this.itemsWithFlag(1);
    }
    return this.goldShop;
  }

  // open the shop: list = a merchant's goods (gold only), null = the full shop (all tabs)
  public void setTargets(int[] list) {
    this.shopList = list;
    this.cursorPos = 0;
    this.multiple = 1;
    this.totalCost = 0;
    this.warned = false;
    if (list != null) {
      this.tab = 0;
      this.tabMax = 0;
      this.menuLimit = list.length - 1;
    } else {
      this.tab = 0;
      this.tabMax = 2;
      this.menuLimit = this.getBaseIds().length - 1;
    }
    if (this.currentState == 500) {
      this.phase = 9;
      return;
    }
    // a merchant's shop (opened by a script) closes back to the map
    this.pendingExit = list != null;
    this.currentState = 600;
    this.modeTicks = 0;
    this.mode = 7;
  }

  // owned equipment that fits equipment slot `slot`
  public int[] slotItems(int slot) {
    int[] counts = this.bag();
    int n = 0;
    for (int i = 0; i < counts.length; i++) {
      if (counts[i] > 0 && this.itemTable.kinds[i] == 0 && this.itemTable.flagsA[i] == slot) {
        n++;
      }
    }
    int[] list = new int[n];
    n = 0;
    for (int i = 0; i < counts.length; i++) {
      if (counts[i] > 0 && this.itemTable.kinds[i] == 0 && this.itemTable.flagsA[i] == slot) {
        list[n++] = i;
      }
    }
    return list;
  }

  // the character's job may wear the item (bytesTable[item] lists the jobs; empty = every job)
  public boolean canPlace(int charId, int itemId) {
    if (charId < 0 || itemId < 0) {
      return false;
    }
    byte[] jobs = this.itemTable.bytesTable[itemId];
    if (jobs == null || jobs.length == 0) {
      return true;
    }
    for (int i = 0; i < jobs.length; i++) {
      if (jobs[i] == this.protos.dataIds[charId]) {
        return true;
      }
    }
    return false;
  }

  // equip: takes the item out of the bag and returns the old one
  public void placeItem(int charId, int itemId, int slot) {
    if (charId < 0 || itemId < 0 || slot < 0 || slot >= this.protos.slots[charId].length) {
      return;
    }
    short old = this.protos.slots[charId][slot];
    this.adjustItem(itemId, 1);
    this.protos.slots[charId][slot] = (short) itemId;
    if (old >= 0) {
      this.releaseItem(old, 1);
    }
    this.clearNewFlags();
  }

  public void clearSlot(int charId, int slot) {
    if (charId < 0 || slot < 0 || slot >= this.protos.slots[charId].length) {
      return;
    }
    short old = this.protos.slots[charId][slot];
    if (old >= 0) {
      this.releaseItem(old, 1);
      this.protos.slots[charId][slot] = -1;
    }
    this.clearNewFlags();
  }

  // equip from the item screen into the item's own slot
  public void applyItem(int charId, int itemId) {
    if (itemId < 0) {
      return;
    }
    this.placeItem(charId, itemId, this.itemTable.flagsA[itemId]);
  }

  // token exchange (shop tab 1): buy getIds()[idx] with token items
  public void useItem(int idx) {
    int[] list = this.getIds();
    if (idx < 0 || idx >= list.length) {
      return;
    }
    int itemId = list[idx];
    if (this.getItemCount(this.itemTable.tokenItem) < this.itemTable.costs[itemId]) {
      return;
    }
    this.adjustItem(this.itemTable.tokenItem, this.itemTable.costs[itemId]);
    this.releaseItem(itemId, 1);
  }

  // SMS purchase of getBaseIds()[idx]: 1 bought, 0 cancelled/unpaid, 2 more SMS still needed
  public int tryDailyReward(int idx) {
    int[] list = this.getBaseIds();
    if (idx < 0 || idx >= list.length) {
      return 0;
    }
    int itemId = list[idx];
    this.needCount = this.itemTable.costs[itemId] / this.smsPrice;
    this.currentCount = this.loadFlags(idx);
    if (!this.sendPaymentSms(this.paymentCode, "" + (20 + idx), this.smsPrice)) {
      return 0;
    }
    this.currentCount++;
    if (this.currentCount < this.needCount) {
      this.saveFlags(this.currentCount, idx);
      return 2;
    }
    this.currentCount = 0;
    this.saveFlags(this.currentCount, idx);
    this.releaseItem(itemId, 1);
    return 1;
  }

  // number of party members present; keeps maxIndex (last party index) in step
  public int countActive() {
    int n = 0;
    for (int i = 0; i < this.units.playerCount; i++) {
      if (this.units.unitIds[i] >= 0) {
        n++;
      }
    }
    this.maxIndex = n - 1;
    return n;
  }

  // recompute every member's max stats from job, level and equipment
  public void clearNewFlags() {
    for (int p = 0; p < this.units.playerCount; p++) {
      int charId = this.units.unitIds[p];
      if (charId < 0) {
        continue;
      }
      Settings proto = this.findProto(this.protos.dataIds[charId], this.units.stats[p][13]);
      if (proto == null || proto.stats == null) {
        continue;
      }
      int[] max = this.units.baseStats[p];
      for (int k = 0; k < max.length && k < proto.stats.length; k++) {
        if (k != 13 && k != 14) {
          max[k] = proto.stats[k];
        }
      }
      for (int s = 0; s < this.protos.slots[charId].length; s++) {
        int itemId = this.protos.slots[charId][s];
        if (itemId < 0) {
          continue;
        }
        this.itemTable.applyItem(this, itemId);
        String[] bonus = this.itemTable.currentLocalNames;
        for (int k = 0; bonus != null && k < bonus.length && k < max.length; k++) {
          if (k != 13 && k != 14) {
            int v = this.parseIntOr(bonus[k]);
            if (v > 0) {
              max[k] += v;
            }
          }
        }
      }
      int[] cur = this.units.stats[p];
      for (int k = 0; k < cur.length && k < max.length; k++) {
        if (k == 13 || k == 14) {
          continue;
        }
        if (k < 2) {
          if (cur[k] > max[k]) {
            cur[k] = max[k];
          }
        } else {
          cur[k] = max[k];
        }
      }
    }
  }

  // save the game into save slot `slot`: RecordStore "save<slot>", record 1 = writeUTF(label) (read by
  // loadSaveSlots), record 2 = party, job ids and equipment, bag counts, expMultiplier, screenState (read by loadGroup)
  public void applyGroup(int slot) {
    try {
      String[] numbers = new String[] {"一", "二", "三"};
      String label = "存档" + numbers[slot % 3];
      int leader = this.units.unitIds[0];
      if (leader >= 0 && leader < this.protos.names.length && this.protos.names[leader] != null) {
        label = label + "[" + this.protos.names[leader] + " 等级" + this.units.stats[0][13] + "]";
      }
      java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
      java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
      out.writeUTF(label);
      byte[] head = bytes.toByteArray();
      bytes.reset();
      out.writeInt(this.units.playerCount);
      for (int p = 0; p < this.units.playerCount; p++) {
        out.writeInt(this.units.unitIds[p]);
        out.writeInt(this.units.stats[p].length);
        for (int k = 0; k < this.units.stats[p].length; k++) {
          out.writeInt(this.units.stats[p][k]);
          out.writeInt(this.units.baseStats[p][k]);
        }
      }
      out.writeInt(this.protos.dataIds.length);
      for (int c = 0; c < this.protos.dataIds.length; c++) {
        out.writeShort(this.protos.dataIds[c]);
        out.writeInt(this.protos.slots[c].length);
        for (int s = 0; s < this.protos.slots[c].length; s++) {
          out.writeShort(this.protos.slots[c][s]);
        }
      }
      int[] counts = this.bag();
      out.writeInt(counts.length);
      for (int i = 0; i < counts.length; i++) {
        out.writeInt(counts[i]);
      }
      out.writeInt(this.expMultiplier);
      out.writeInt(this.screenState);
      int player = this.map.playerIndex;
      out.writeInt(this.currentMap);
      out.writeInt(this.map.width[player]);
      out.writeInt(this.map.height[player]);
      byte[] data = bytes.toByteArray();
      out.close();
      RecordStore store = RecordStore.openRecordStore("save" + slot, true);
      while (store.getNumRecords() < 2) {
        store.addRecord(head, 0, head.length);
      }
      store.setRecord(1, head, 0, head.length);
      store.setRecord(2, data, 0, data.length);
      store.closeRecordStore();
      if (slot >= 0 && slot < this.archiveNames.length) {
        this.archiveNames[slot] = label;
      }
    } catch (Exception e) {
    }
  }

  // load save slot `slot` (written by applyGroup) into the tables; false if the slot is empty
  public boolean loadGroup(int slot) {
    RecordStore store = null;
    boolean ok = false;
    try {
      store = RecordStore.openRecordStore("save" + slot, false);
      if (store.getNumRecords() >= 2) {
        this.resetState();
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(store.getRecord(2)));
        int members = in.readInt();
        for (int p = 0; p < members; p++) {
          int charId = in.readInt();
          int n = in.readInt();
          for (int k = 0; k < n; k++) {
            int cur = in.readInt();
            int max = in.readInt();
            if (p < this.units.playerCount && k < this.units.stats[p].length) {
              this.units.stats[p][k] = cur;
              this.units.baseStats[p][k] = max;
            }
          }
          if (p < this.units.playerCount) {
            this.units.unitIds[p] = charId;
          }
        }
        // job ids and equipment go back after the level load has read the character table again
        final short[] jobs = new short[in.readInt()];
        final short[][] slots = new short[jobs.length][];
        for (int c = 0; c < jobs.length; c++) {
          jobs[c] = in.readShort();
          slots[c] = new short[in.readInt()];
          for (int s = 0; s < slots[c].length; s++) {
            slots[c][s] = in.readShort();
          }
        }
        int[] counts = this.bagCounts = new int[in.readInt()];
        for (int i = 0; i < counts.length; i++) {
          counts[i] = in.readInt();
        }
        this.expMultiplier = in.readInt();
        this.screenState = in.readInt();
        this.currentMap = in.readInt();
        final int x = in.readInt();
        final int y = in.readInt();
        in.close();
        this.startAction = new StartAction() {
          public void execute() {
            for (int c = 0; c < jobs.length && c < protos.dataIds.length; c++) {
              protos.dataIds[c] = jobs[c];
              for (int s = 0; s < slots[c].length && s < protos.slots[c].length; s++) {
                protos.slots[c][s] = slots[c][s];
              }
            }
            map.width[map.playerIndex] = (short) x;
            map.height[map.playerIndex] = (short) y;
            centerCamera();
            hasStartAction = false;
          }
        };
        this.hasStartAction = true;
        ok = true;
      }
    } catch (Exception e) {
    }
    if (store != null) {
      try {
        store.closeRecordStore();
      } catch (Exception e) {
      }
    }
    return ok;
  }

  public int indexOf(short[] a, short v, int from) {
    for (int i = Math.max(0, from); a != null && i < a.length; i++) {
      if (a[i] == v) {
        return i;
      }
    }
    return -1;
  }

  public int parseIntOr(String s) {
    try {
      return Integer.parseInt(s.trim());
    } catch (Exception e) {
      return -1;
    }
  }

  // ---- menu drawing helpers
  public int getActiveNpc(int slot) {
    if (slot < 0 || slot >= this.units.playerCount) {
      return -1;
    }
    return this.units.unitIds[slot];
  }

  public int getAscent() {
    return this.font.getBaselinePosition();
  }

  public int getMaskedColor() {
    return 3381759;
  }

  public int getLevelDigits() {
    int max = 0;
    for (int i = 0; this.units.levelThresholds != null && i < this.units.levelThresholds.length; i++) {
      max = Math.max(max, this.units.levelThresholds[i]);
    }
    return String.valueOf(max).length();
  }

  // number (with an optional icon before it); align 1 = x is the right edge. Returns the width
  public int drawNumber(int icon, int x, int y, int value, int align) {
    return this.drawNumberRight(icon, false, x, y, value, align);
  }

  public int drawNumberRight(int icon, boolean flip, int x, int y, int value, int align) {
    String text = String.valueOf(value);
    int iconW = icon >= 0 ? this.sprites.widths[icon] : 0;
    int w = iconW + this.font.stringWidth(text);
    int left = align == 1 ? x - w : x;
    if (icon >= 0) {
      this.drawAnimation(null, icon, this.frame % Math.max(1, this.sprites.frameCounts[icon]) + 1, left, y, 0, 0);
    }
    this.setColor(this.textColor);
    this.drawText(text, left + iconW, y, 20);
    return w;
  }

  // the "/" between two numbers; returns its width
  public int drawNumberWidth(int x, int y) {
    this.setColor(this.textColor);
    this.drawText("/", x, y, 20);
    return this.font.stringWidth("/");
  }

  // wrapped text block; flag 1 draws in textColor. Returns the height used
  public int drawWrappedLines(String s, int x, int y, int w, int maxH, int flag) {
    if (s == null) {
      return 0;
    }
    if (flag == 1) {
      this.setColor(this.textColor);
    }
    int lineY = y;
    int start = 0;
    while (start < s.length()) {
      int end = start;
      int lineW = 0;
      while (end < s.length() && s.charAt(end) != '\n') {
        int cw = this.font.charWidth(s.charAt(end));
        if (lineW + cw > w && end > start) {
          break;
        }
        lineW += cw;
        end++;
      }
      if (maxH > 0 && lineY + this.fontHeight > y + maxH) {
        break;
      }
      this.drawText(s.substring(start, end), x, lineY, 20);
      lineY += this.fontHeight;
      start = end;
      if (start < s.length() && s.charAt(start) == '\n') {
        start++;
      }
    }
    return lineY - y;
  }

  public void drawWrapped(String s, int x, int y, int w, int color) {
    this.setColor(color);
    this.drawWrappedLines(s, x, y, w, 0, 0);
  }

  public void drawWrappedFlag(String s, int x, int y, int w, boolean flag) {
    this.drawWrappedLines(s, x, y, w, 0, flag ? 1 : 0);
  }

  // list footer mark at the lower right corner (x, y)
  public void isGrass(int x, int y) {
    this.setColor(this.textColor);
    this.fillRect(x - 6, y, 5, 2);
  }

  public void drawCaption(int x, int y, String s) {
    this.drawCenteredText(s, x - (this.font.stringWidth(s) >> 1), y, 1116937, 16777215);
  }

  public void drawTabTitle(int x, int y, int w, String s) {
    this.drawCenteredText(s, x + (w - this.font.stringWidth(s) >> 1), y, 1116937, 16777215);
  }

  public void drawPopup(String s, int x, int y, int w) {
    int lines = 1;
    int lineW = 0;
    for (int i = 0; i < s.length(); i++) {
      int cw = this.font.charWidth(s.charAt(i));
      if (s.charAt(i) == '\n' || lineW + cw > w - 10) {
        lines++;
        lineW = s.charAt(i) == '\n' ? 0 : cw;
      } else {
        lineW += cw;
      }
    }
    this.drawBrightBox(x, y, w, lines * this.fontHeight + 10);
    this.drawWrappedLines(s, x + 5, y + 5, w - 10, 0, 1);
  }

  public void drawHints(String[] hints) {
    int y = this.screenHeight - this.fontHeight * (hints.length + 1);
    for (int i = 0; i < hints.length; i++) {
      this.drawCenteredText(hints[i], this.screenWidth - this.font.stringWidth(hints[i]) >> 1, y + i * this.fontHeight, 1116937, 16777215);
    }
  }

  public void drawCharFrame(int x, int y, int w, int h) {
    this.drawLightBox(x, y, w, h);
  }

  // description box of item itemId (-1: empty box)
  public void drawInfoBox(int x, int y, int w, int h, int itemId) {
    this.drawLightBox(x, y, w, h);
    if (itemId >= 0) {
      this.itemTable.applyItem(this, itemId);
      this.drawWrappedLines(this.itemTable.description, x + 4, y + 4, w - 8, h - 8, 1);
    }
  }

  // candidate list for equipment slot `slot`, row `sel` highlighted
  public void drawItemSlot(int slot, int sel, int x, int y, int w, int h) {
    int[] list = this.slotItems(slot);
    int rowH = this.fontHeight + 4;
    int rows = Math.max(1, h / rowH);
    int first = Math.max(0, Math.min(sel - (rows >> 1), list.length - rows));
    for (int r = 0; r < rows && first + r < list.length; r++) {
      int itemId = list[first + r];
      int rowY = y + r * rowH;
      if (first + r == sel) {
        this.drawMidBox(x, rowY, w, rowH);
      } else {
        this.drawLightBox(x, rowY, w, rowH);
      }
      this.setColor(this.textColor);
      this.drawText(this.itemTable.names[itemId].toString(), x + 4, rowY + 2, 20);
      this.drawNumber(-1, x + w - 4, rowY + 2, this.getItemCount(itemId), 1);
    }
  }

  // one party member row: name, level, HP and MP
  public void drawSlotRow(int slot, int x, int y, int w, int h) {
    int charId = this.getActiveNpc(slot);
    if (charId < 0) {
      return;
    }
    int[] cur = this.units.stats[slot];
    int[] max = this.units.baseStats[slot];
    this.setColor(this.textColor);
    this.drawText(this.protos.names[charId] + " Lv" + cur[13], x + 4, y + 2, 20);
    this.drawText(cur[0] + "/" + max[0] + " " + cur[1] + "/" + max[1], x + 4, y + 2 + this.fontHeight, 20);
  }

  // ---- startup
  // boot, title menu, paint loop and the basic drawing helpers (area startup, helper A)
  static int keyFireSoftLeft = -6;
  static int keyFireSoftRight = -7;
  static int keyLeftSoft = -6;
  static int keyRightSoft = -7;

  // keys: pressed = key is down, held = pressed since the last logic frame (KeyState)
  boolean[] held = new boolean[19];
  boolean[] pressed = new boolean[19];
  int platform = 0;
  int audioMode = 0;
  int songLoops = -1;

  // boot: logo timings and pictures, intro animation frame
  long startTime = 0L;
  int delayMs = 2000;
  int extraDelayMs = 2000;
  int firstLogo = 0;
  int secondLogo = 0;
  int introPic = 0;
  int iconPic = 0;
  int elapsed = 0;

  // paint
  PromptScreen promptScreen = null;
  ProgressBar progressBar = null;
  ScreenRenderer screenRenderer = null;
  MenuPanel menuPanel = null;
  boolean painting = false;
  boolean clipped = false;
  int frame = 0;
  int frameCounter = 0;
  int fps = 0;
  long fpsTimer = 0L;
  boolean debugMode = false;
  String[] debugLines = new String[4];
  int charWidth = this.font.charWidth('\u4e2d');
  int unitSize = charWidth;
  boolean[] transitionPreferences = new boolean[14];
  int transitionIndex = 0;

  // progress bar of a level load (written by setCountdown/regenTick/finishRegen)
  int loadProgress = 0;
  int loadTarget = 0;
  int loadTotal = 100;
  int maxLag = 25;

  // title menu (state 100): screenId 0 items, 100 save slots, 200 sound, 300..800 text pages
  int screenId = 0;
  int titleIndex = 0;
  boolean showHint = false;
  boolean hasWeapon = false;
  boolean hasKey = false;
  int animStep = 0;
  int barFill = 0;
  int selectedOption = 0;
  int pickGroupMax = 2;
  String[] archiveNames = new String[] {"\u5b58\u6863\u4e00", "\u5b58\u6863\u4e8c", "\u5b58\u6863\u4e09"};
  String[] optionTexts = archiveNames;
  int soundIndex = 0;
  int bgColor = 0;
  int colorSelected = 16777215;
  // titles and lines ('\n' breaks a line) of the text pages 300..800 (loaded by ResourceLoader.loadMenuUi)
  String titleText = "";
  String infoText = "";
  String headerText = "";
  String hintText = "";
  String noticeText = "";
  String statusText = "";
  String[] pageTexts = { "", "", "", "", "", "" };
  String[] lines = new String[0];
  int lineTotal = 0;
  int lineCount = 1;
  int scrollTop = 0;
  String currentLine = null;

  // == game state ==

  // new-game defaults of the values the top-level flow owns
  public void resetState()
  {
    this.screenState = 401;
    this.paused = false;
    this.pauseRequested = false;
    this.phase = 0;
    this.mode = 0;
    this.needCount = 0;
    this.currentCount = 0;
    this.buyPending = false;
    this.shipPending = false;
    this.elapsed = 0;
    this.screenId = 0;
    this.titleIndex = 0;
    this.showHint = false;
    this.scrollTop = 0;
    this.floatingTexts.removeAllElements();
    // a new game: no party, no stats, an empty bag; ResourceLoader.loadFight sets up the new game's party and items,
    // a loaded save brings its own
    this.fill(this.units.unitIds, -1);
    for (int p = 0; p < this.units.playerCount; p++)
    {
      this.fill(this.units.stats[p], 0);
      this.fill(this.units.baseStats[p], 0);
    }
    this.bagCounts = new int[0];
  }

  // enter the title / system menu (from the map with the left soft key, or after a lost battle)
  public void loadLevel()
  {
    boolean fromMap = this.currentState == 300;
    if (fromMap)
    {
      // keep what the map needs so that "continue" (GameScreenController resume branch) can restore it
      int count = this.sprites.resIds.length;
      this.loadedFlags = new boolean[count];
      for (int i = 0; i < count; i++)
      {
        this.loadedFlags[i] = this.sprites.images[i] != null;
      }
      count = this.imageBank.slots.length;
      this.savedLoaded = new boolean[count];
      for (int i = 0; i < count; i++)
      {
        this.savedLoaded[i] = this.imageBank.slotLoaded[i];
        this.imageBank.slotLoaded[i] = false;
      }
    }
    ResourceLoader loader = new ResourceLoader(this);
    int count = this.state.keys.length;
    for (int i = 0; i < count; i++)
    {
      loader.addIdUnique(this.state.keys[i]);
    }
    loader.loadAllOrzDetails();
    loader.loadPicImages();
    this.showHint = fromMap;
    this.screenId = 0;
    this.titleIndex = 0;
    this.animStep = 0;
    this.barFill = 0;
    this.currentState = 100;
  }

  // screen size changed: everything that depends on it
  public void initBuffer()
  {
    this.setViewSize(this.screenWidth, this.screenHeight);
    // text lines that fit in the page box of ScreenRenderer.drawResultScreen
    int margin = this.screenHeight >> 4;
    int titleHeight = this.fontHeight + (this.screenHeight >> 5) + 6;
    int boxHeight = this.screenHeight - titleHeight - (margin << 1) - (margin >> 1);
    this.lineCount = Math.max(1, (boxHeight - 4) / (this.fontHeight + 2));
  }

  // breaks text into the page lines (at '\n' and at the page width)
  public void setLines(String text)
  {
    this.lines = this.wrapText(text, this.screenWidth - (this.screenWidth >> 4) - 14);
    this.lineTotal = this.lines.length;
    this.scrollTop = 0;
  }

  // text cut at '\n' and where a line gets wider than maxWidth
  public String[] wrapText(String text, int maxWidth)
  {
    Vector v = new Vector();
    int start = 0;
    int len = text == null ? 0 : text.length();
    for (int i = 0; i < len; i++)
    {
      char c = text.charAt(i);
      if (c == '\n')
      {
        v.addElement(text.substring(start, i));
        start = i + 1;
      }
      else if (i > start && this.font.substringWidth(text, start, i - start + 1) > maxWidth)
      {
        v.addElement(text.substring(start, i));
        start = i;
      }
    }
    if (start < len)
    {
      v.addElement(text.substring(start));
    }
    if (v.size() == 0)
    {
      v.addElement("");
    }
    String[] result = new String[v.size()];
    v.copyInto(result);
    return result;
  }

  // message box in the middle of the screen (GameRenderer's SMS notes); wait: also the left-soft-key "确定"
  public void showMessage(String text, boolean wait)
  {
    this.setClipping(false);
    int boxWidth = this.screenWidth - 20;
    String[] rows = this.wrapText(text, boxWidth - 12);
    int boxHeight = rows.length * (this.fontHeight + 2) + 10;
    int boxX = this.screenWidth - boxWidth >> 1;
    int boxY = this.screenHeight - boxHeight >> 1;
    this.drawBrightBox(boxX, boxY, boxWidth, boxHeight);
    this.setColor(this.colorSelected);
    for (int i = 0; i < rows.length; i++)
    {
      this.drawText(rows[i], boxX + 6, boxY + 5 + i * (this.fontHeight + 2), 20);
    }
    if (wait)
    {
      this.drawCenteredText("\u786e\u5b9a", 2, this.screenHeight - this.fontHeight - 2, 0, 16777215);
    }
  }

  // message box that waits for the left soft key
  public void showConfirmMessage(String text)
  {
    this.showMessage(text, true);
  }

  // page can scroll up
  public boolean hasCursor()
  {
    return this.scrollTop > 0;
  }

  // page can scroll down
  public boolean hasBadge()
  {
    return this.scrollTop + this.lineCount < this.lineTotal;
  }

  // debug line `line`, drawn by GameRenderer when debugMode
  public void setLabel(String text, int line)
  {
    if (line >= 0 && line < this.debugLines.length)
    {
      this.debugLines[line] = text;
    }
  }

  // == persistence (RecordStore) ==

  // save-slot labels for the title menu: store "save"+slot, record 1 = writeUTF(label)
  public void loadSaveSlots()
  {
    this.loadSound();
    String[] numbers = { "\u4e00", "\u4e8c", "\u4e09" };
    for (int i = 0; i <= this.pickGroupMax && i < this.archiveNames.length; i++)
    {
      this.archiveNames[i] = "\u5b58\u6863" + numbers[i % 3] + "[\u7a7a]";
      RecordStore rs = null;
      try
      {
        rs = RecordStore.openRecordStore("save" + i, false);
        if (rs.getNumRecords() >= 1)
        {
          DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(rs.getRecord(1)));
          this.archiveNames[i] = in.readUTF();
          in.close();
        }
      }
      catch (Exception e)
      {
      }
      if (rs != null)
      {
        try
        {
          rs.closeRecordStore();
        }
        catch (Exception e)
        {
        }
      }
    }
  }

  // flags record of the sound setting, after the six SMS products' counters: soundIndex + 1 (1 on, 2 off, 0 none saved)
  static final int SOUND_FLAG = 6;

  // the title's sound screen keeps its choice for the next start
  public void saveSound()
  {
    this.saveFlags(this.soundIndex + 1, SOUND_FLAG);
  }

  // the saved sound setting, if any (read at start with the save slots)
  void loadSound()
  {
    int value = this.loadFlags(SOUND_FLAG);
    if (value > 0)
    {
      this.soundIndex = value - 1;
      this.sound.enabled = this.soundIndex == 0;
    }
  }

  // persistent counter `index` (SMS already sent for a product): store "flags", record index+1 = int
  public int loadFlags(int index)
  {
    int value = 0;
    RecordStore rs = null;
    try
    {
      rs = RecordStore.openRecordStore("flags", true);
      if (rs.getNumRecords() > index)
      {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(rs.getRecord(index + 1)));
        value = in.readInt();
        in.close();
      }
    }
    catch (Exception e)
    {
    }
    if (rs != null)
    {
      try
      {
        rs.closeRecordStore();
      }
      catch (Exception e)
      {
      }
    }
    return value;
  }

  public void saveFlags(int value, int index)
  {
    RecordStore rs = null;
    try
    {
      rs = RecordStore.openRecordStore("flags", true);
      java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
      java.io.DataOutputStream out = new java.io.DataOutputStream(bytes);
      out.writeInt(0);
      byte[] empty = bytes.toByteArray();
      while (rs.getNumRecords() <= index)
      {
        rs.addRecord(empty, 0, empty.length);
      }
      bytes.reset();
      out.writeInt(value);
      byte[] data = bytes.toByteArray();
      rs.setRecord(index + 1, data, 0, data.length);
    }
    catch (Exception e)
    {
    }
    if (rs != null)
    {
      try
      {
        rs.closeRecordStore();
      }
      catch (Exception e)
      {
      }
    }
  }

  // == basic drawing helpers (on this.graphics; a null Graphics argument means this.graphics) ==

  public void setColor(int color)
  {
    if (this.graphics != null)
    {
      this.graphics.setColor(color);
    }
  }

  public void fillRect(int x, int y, int w, int h)
  {
    if (this.graphics != null)
    {
      this.graphics.fillRect(x, y, w, h);
    }
  }

  public void drawLine(int x1, int y1, int x2, int y2)
  {
    if (this.graphics != null)
    {
      this.graphics.drawLine(x1, y1, x2, y2);
    }
  }

  public void drawText(String text, int x, int y, int anchor)
  {
    if (this.graphics != null && text != null)
    {
      this.graphics.drawString(text, x, y, anchor);
    }
  }

  public int textWidth(String text)
  {
    if (text == null)
    {
      return 0;
    }
    return this.font.stringWidth(text);
  }

  public void drawImage2(Image image, int x, int y, int anchor)
  {
    if (this.graphics != null && image != null)
    {
      this.graphics.drawImage(image, x, y, anchor);
    }
  }

  // text with a one-pixel outline in `outline`, at (x, y) top-left
  public void drawCenteredText(String text, int x, int y, int outline, int color)
  {
    if (this.graphics == null || text == null)
    {
      return;
    }
    this.graphics.setColor(outline);
    this.graphics.drawString(text, x - 1, y, 20);
    this.graphics.drawString(text, x + 1, y, 20);
    this.graphics.drawString(text, x, y - 1, 20);
    this.graphics.drawString(text, x, y + 1, 20);
    this.graphics.setColor(color);
    this.graphics.drawString(text, x, y, 20);
  }

  // false: back to the full screen
  public void setClipping(boolean flag)
  {
    if (!flag && this.clipped && this.graphics != null)
    {
      this.graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
    }
    this.clipped = flag;
  }

  public void setClipRect(int x, int y, int w, int h)
  {
    this.clipped = true;
    if (this.graphics != null)
    {
      this.graphics.setClip(x, y, w, h);
    }
  }

  // frame `frame` (1-based) of animation `anim` with its top-left corner at (x, y)
  public void drawAnimation(Graphics g, int anim, int frame, int x, int y, int a, int b)
  {
    if (g == null)
    {
      g = this.graphics;
    }
    if (g == null || anim < 0 || this.sprites.images == null || anim >= this.sprites.images.length)
    {
      return;
    }
    EntryTable.Slot data = this.sprites.images[anim];
    if (data == null || data.types == null)
    {
      return;
    }
    int parts = data.types.length;
    for (int k = 0; k < parts; k++)
    {
      if (data.types[k] == frame)
      {
        int pic = data.values[k];
        if (pic >= 0 && pic < this.pictures.images.length && this.pictures.images[pic] != null)
        {
          Image image = this.pictures.images[pic];
          g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), data.bytes[k], x + data.aux[k], y + data.flags[k], 20);
        }
      }
    }
  }

  // region (srcX, srcY, w, h) of picture `pic` at (x, y); flip = mirrored
  public void drawPicture(Graphics g, int pic, int x, int y, int srcX, int srcY, int w, int h, boolean flip)
  {
    if (g == null)
    {
      g = this.graphics;
    }
    if (g == null || pic < 0 || pic >= this.pictures.images.length || this.pictures.images[pic] == null)
    {
      return;
    }
    Image image = this.pictures.images[pic];
    w = Math.min(w, image.getWidth() - srcX);
    h = Math.min(h, image.getHeight() - srcY);
    if (w > 0 && h > 0)
    {
      g.drawRegion(image, srcX, srcY, w, h, flip ? 2 : 0, x, y, 20);
    }
  }

  void drawBox(int x, int y, int w, int h, int fill, int border)
  {
    this.setColor(fill);
    this.fillRect(x, y, w, h);
    this.setColor(border);
    if (this.graphics != null)
    {
      this.graphics.drawRect(x, y, w - 1, h - 1);
    }
  }

  // title / text panel
  public void drawBrightBox(int x, int y, int w, int h)
  {
    this.drawBox(x, y, w, h, 4219040, 16777215);
  }

  // selected row
  public void drawMidBox(int x, int y, int w, int h)
  {
    this.drawBox(x, y, w, h, 8413216, 16777088);
  }

  // plain row, prompt box
  public void drawLightBox(int x, int y, int w, int h)
  {
    this.drawBox(x, y, w, h, 3158096, 10526912);
  }

  // selected row of an inactive list
  public void drawDarkBox(int x, int y, int w, int h)
  {
    this.drawBox(x, y, w, h, 4210752, 8421504);
  }

  // pause box
  public void drawPanel(int x, int y, int w, int h)
  {
    this.drawBox(x, y, w, h, 2105376, 13421772);
  }

  // == soft-key icons (GameState keys[23] left, keys[24] right) ==

  // height of the bottom soft-key icon
  public int getFooterHeight()
  {
    int icon = this.state.keys[24];
    if (icon < 0 || icon >= this.sprites.heights.length)
    {
      return this.fontHeight;
    }
    return this.sprites.heights[icon];
  }

  // right soft-key icon with its right edge at x and its top at y
  public void drawSoftKeys(int x, int y)
  {
    this.setClipping(false);
    int icon = this.state.keys[24];
    if (icon >= 0 && icon < this.sprites.widths.length && this.sprites.frameCounts[icon] > 0)
    {
      this.drawAnimation(null, icon, this.frame % this.sprites.frameCounts[icon] + 1, x - this.sprites.widths[icon], y, 0, 0);
    }
  }

  // left soft-key icon with its top-left corner at (x, y)
  public void setClipOffset(int x, int y)
  {
    int icon = this.state.keys[23];
    if (icon >= 0 && icon < this.sprites.widths.length && this.sprites.frameCounts[icon] > 0)
    {
      this.drawAnimation(null, icon, this.frame % this.sprites.frameCounts[icon] + 1, x, y, 0, 0);
    }
  }

  // the screen is fully black during a transition: show the map name / loading tip on it
  public void onScreenCleared()
  {
    String text = this.mapName;
    if (text == null || text.length() == 0)
    {
      text = this.tipText;
    }
    if (text != null && text.length() > 0)
    {
      this.drawCenteredText(text, this.screenWidth - this.font.stringWidth(text) >> 1, this.screenHeight - this.fontHeight >> 1, 0, 16777215);
    }
  }

  // == the same helpers under the names other files call ==
  public void drawSprite(Graphics g, int anim, int frame, int x, int y, int a, int b)
  {
    this.drawAnimation(g, anim, frame, x, y, a, b);
  }

  public void drawString(String text, int x, int y, int anchor)
  {
    this.drawText(text, x, y, anchor);
  }

  public void drawOutlinedText(String text, int x, int y, int outline, int color)
  {
    this.drawCenteredText(text, x, y, outline, color);
  }

  public void drawDialogBox(int x, int y, int w, int h)
  {
    this.drawBrightBox(x, y, w, h);
  }

  public void drawSelectedBox(int x, int y, int w, int h)
  {
    this.drawDarkBox(x, y, w, h);
  }

  public void drawHighlightBox(int x, int y, int w, int h)
  {
    this.drawMidBox(x, y, w, h);
  }

  public int random(int n)
  {
    return this.randomBelow(n);
  }

  public int numberHeight()
  {
    return this.getAscent();
  }

  public void drawWrappedText(String s, int x, int y, int w, boolean flag)
  {
    this.drawWrappedFlag(s, x, y, w, flag);
  }

  public int itemCount(int id)
  {
    return this.getItemCount(id);
  }

  public int currentItemCount()
  {
    return this.getCurrentItemCount();
  }

  public int[] idList()
  {
    return this.getIdList();
  }

  public int[] baseIds()
  {
    return this.getBaseIds();
  }

  public int[] ids()
  {
    return this.getIds();
  }

  public void setSlotsFill(int[] array, int value)
  {
    this.fill(array, value);
  }

  public String formatForRow(String text, int unit)
  {
    return this.replaceTokens(text, unit);
  }

  public void showNotice(String[] lines, int unit, boolean permanent)
  {
    this.addActionLine(lines, unit, permanent);
  }

  public void drawOutlinedString(String text, int x, int y, int outline, int color)
  {
    this.drawCenteredText(text, x, y, outline, color);
  }

  public void showPurchaseDialog(String text, int price)
  {
    this.showPaymentPrompt(text, price);
  }

  public int findItemIndex(String name)
  {
    return this.findItemByName(name);
  }
}
