package unnamed;

/** Marks the screen the canvas paints; GameScreen paints through its static paint(Graphics). */
public interface Drawable {
}
