//: 浮动文字 (battle damage numbers and map notices)
public class FloatingText
{
  // 剩余帧数
  int life = 0;

  // life 低于此值时逐渐变暗
  int fadeTime = 0;

  int x = 0;

  int y = 0;

  int color = 0;

  // 0 = 向上漂移, 其他 = 不动
  int motion = 0;

  String text = "";

  public FloatingText()
  {
  }

  public FloatingText(String text, int color, int x, int y, int life, int fadeTime, int motion)
  {
    this.text = text;
    this.color = color;
    this.x = x;
    this.y = y;
    this.life = life;
    this.fadeTime = fadeTime;
    this.motion = motion;
  }
}
