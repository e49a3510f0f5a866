public class Counters {
   public short width;
   public short height;
   public short speed;
   public short delay;
   public short health;
   public short ammo;
   public short score;
   public short bonus;
   public short timer;
   public short combo;
   public short extra;
}
