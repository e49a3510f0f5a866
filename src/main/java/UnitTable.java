/*
 * Holds battle state in parallel arrays indexed by slot, 0 to 7 for units and 0 to 15 for effect
 * animations, with -1 marking an empty id. Many fields are second names for the same array object
 * rather than copies, so a write through one name is seen through the other. The constructor fills
 * in the empty markers, frame counters and the level threshold table. placeIcon claims the first
 * free effect slot.
 */
import java.util.Vector;

//: 队伍与战斗单位表 (party slots first, enemies after)
public class UnitTable
{
  int playerCount = 3;

  /**
   * partySize and rows copy playerCount's value (3) when the object is built; changing playerCount
   * later does not change them.
   */
  int partySize = playerCount;

  int rows = playerCount;

  int extraCount = 5;

  // 单位原型ID, -1 = 空
  int[] unitIds = new int[8];
  /**
   * equipped, members and rowIds all refer to the unitIds array itself, so they always hold the
   * same ids.
   */
  int[] equipped = unitIds;

  int[] members = unitIds;

  int[] rowIds = unitIds;

  // 当前属性 [slot][15]: 0 HP,1 MP,6 攻,7 防,8 魔攻,9 魔防,10 命中,11 闪避,12 暴击,13 等级,14 经验
  int[][] stats = new int[8][15];

  /**
   * rowData is stats and maxStats is baseStats, the same objects under other names.
   */
  int[][] rowData = stats;

  int[][] baseStats = new int[8][15];

  int[][] maxStats = baseStats;

  int[] levelThresholds = new int[99];

  // 当前动画/帧/位置
  int[] protoIds = new int[8];

  int[] unitSprites = protoIds;

  int[] frames = new int[8];

  int[] unitFrames = frames;

  int[] waitTicks = new int[8];

  int[] maxFrames = new int[8];

  int[] frameIndex = new int[8];

  int[] colX = new int[8];

  int[] unitX = colX;

  int[] rowY = new int[8];

  int[] unitY = rowY;

  // 状态
  int[][] statusTimers = new int[8][14];

  int[][] statusTurns = statusTimers;

  int[][] statusAmounts = new int[8][14];

  int[][] statusGroups = new int[8][14];

  int[][] statusIcons = statusGroups;

  // 特效动画槽
  int[] spawnIds = new int[16];

  int[] effectSprites = spawnIds;

  int[] spawnFrames = new int[16];

  int[] effectFrames = spawnFrames;

  int[] spawnCounts = new int[16];

  int[] spawnWait = new int[16];

  int[] effectDelays = spawnWait;

  int[] spawnMax = new int[16];

  int[] spawnTicks = new int[16];

  int[] spawnX = new int[16];

  int[] effectX = spawnX;

  int[] spawnY = new int[16];

  int[] effectY = spawnY;

  // 回合
  int[] attackLimit = new int[8];

  int[] attackCount = new int[8];

  int[] turnLimit = new int[8];

  int[] turnsTaken = new int[8];

  int[] targetIndex = new int[8];

  boolean[] defended = new boolean[8];

  boolean escapeAllowed = true;

  int tintMode = -1;

  // 升级时学会的技能
  Vector[] summonQueues = new Vector[8];

  /**
   * learnedSkills is the same Vector array as summonQueues; the constructor gives every slot its
   * own empty Vector.
   */
  Vector[] learnedSkills = summonQueues;

  Settings pendingProto = null;

  int[] pendingSkillIds = new int[0];

  // 战斗界面图片ID
  int commandSprite = -1;

  int commandSelectedSprite = -1;

  int listSprite = -1;

  int listSelectedSprite = -1;

  int backgroundSprite = -1;

  int cursorSprite = -1;

  int hpLabelSprite = -1;

  int mpLabelSprite = -1;

  int digitSprite = -1;

  int victorySprite = -1;

  int defeatSprite = -1;

  int leftKeyIcon = -1;

  int leftKeySprite = -1;

  int rightKeyIcon = -1;

  int rightKeySprite = -1;

  public UnitTable()
  {
    for(int i = 0; i < this.unitIds.length; ++i)
    {
      this.unitIds[i] = -1;
      this.protoIds[i] = -1;
      // Frame counters start at 1, as spawnFrames does for effect slots.
      this.frames[i] = 1;
      this.targetIndex[i] = -1;
      this.summonQueues[i] = new Vector();
    }

    for(int i = 0; i < this.spawnIds.length; ++i)
    {
      this.spawnIds[i] = -1;
      this.spawnFrames[i] = 1;
    }

    for(int i = 0; i < this.levelThresholds.length; ++i)
    {
      // Threshold for index i is (i+1)²·20, e.g. index 0 gives 20, index 1 gives 80 and index 98
      // gives 196020.
      this.levelThresholds[i] = (i + 1) * (i + 1) * 20;
    }
  }

  // 放置一个特效动画到空闲槽
  public void placeIcon(int anim, int startTick, int ticksPerFrame, int x, int y)
  {
    if(anim < 0)
    {
      return;
    }

    // A slot counts as free while its id is below zero; if all 16 are taken the animation is
    // silently dropped.
    for(int i = 0; i < this.spawnIds.length; ++i)
    {
      if(this.spawnIds[i] < 0)
      {
        this.spawnIds[i] = anim;
        this.spawnFrames[i] = 1;
        this.spawnCounts[i] = 1;
        this.spawnWait[i] = startTick;
        this.spawnMax[i] = ticksPerFrame;
        this.spawnTicks[i] = 0;
        this.spawnX[i] = x;
        this.spawnY[i] = y;
        return;
      }
    }
  }
}
