// An optional action run once after a level has been loaded (GameScreenController.startLevel).
public abstract class StartAction {
   public abstract void execute();
}
