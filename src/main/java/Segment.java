// A straight line in screen pixels: a piece of the player's line or one position of the ball.
public class Segment
{
  /**
   * Each x,y pair is one end; fields are public and mutable.
   */
  public int x1, y1, x2, y2;

  public Segment(int x1, int y1, int x2, int y2)
  {
    this.x1 = x1;
    this.y1 = y1;
    this.x2 = x2;
    this.y2 = y2;
  }
}
