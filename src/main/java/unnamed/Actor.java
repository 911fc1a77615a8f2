package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A game object: the player, companions, pickups, exits, projectiles, effects and popups. */
public final class Actor {
	public int x;
	public int y;
	public int type;
	public int action;
	public int flags;
	public byte[] byteVars;
	public int[] attrs;
	public short[] shortVars;
	public int drawMode;
	public int drawLayer;
	public int id;
	public short serial;
	public Actor linkedActor;
	public Object scriptData;
	public Object pathData;
	public int savedState;
	public int status;
	public int sheet;
	public int animation;
	public int frameOffset;
	public int orientation;
	public int scriptValue;
	public int speed;
	public int priority;
	public static int[] dirX;
	public static int[] dirY;
	public static int[][] itemIds;

	public Actor(int kind) {
	}

	public Actor load(ByteReader a0) { return this; }

	public Actor load(Effect b0) { return this; }

	public boolean isPersistent() { return false; }

	public void restore(Effect a0) {}

	public void writeTo(Effect a0) {}

	public void setup(int a0) {}

	public void placeAt(int a0, int a1, int a2) {}

	public void moveTo(int a0, int a1) {}

	public void setDirection(int a0) {}

	public void init() {}

	public void update() {}

	public void setAnim(int a0) {}

	public void setAction(int a0) {}

	public boolean isFinished() { return false; }

	public int[] getBounds() { return null; }

	public int[] getHitBounds() { return null; }

	public int[] getCollisionBounds() { return null; }

	public void draw(Graphics a0) {}

	public void drawFront(Graphics a0) {}

	public void drawHighlight(Graphics a0) {}

	public void reset(int a0) {}

	public void release() {}

	public void resetState() {}

	public void restoreState(int a0) {}

	public boolean isActive() { return false; }

	public boolean isVisible() { return false; }

	public void setTargeted(boolean a0) {}

	public void refresh(boolean a0) {}

	public void selectItem(int a0) {}

	public Model getLabel() { return null; }

	public boolean isBusy() { return false; }

	public void activate() {}

	public boolean hasEffect() { return false; }

	public void showPopup(int a0, int a1, int a2, int a3) {}

	public void setMotion(int a0, int a1, int a2) {}

	public void setPopupIcon(short a0, int a1, byte a2) {}

	public void prepare() {}

	public boolean faceTowards(int a0, int a1) { return false; }

	public void setActive(boolean a0) {}

	public void setEnabled(boolean a0) {}

	public void setStatus(int a0) {}

	public void initProjectile(int a0, int a1, int a2, int a3, int a4, int a5, int a6, int a7) {}

	public void attachProjectile(Actor a0) {}

	public void resetMotion(boolean a0, boolean a1) {}

	public void updateFrame() {}

	public boolean isLoaded() { return false; }

	public void setLocation(int a0, int a1) {}

	public void setPosition(int a0, int a1) {}

	public void configure(short a0, short a1, short a2, short a3, short a4, int a5) {}

	public void addStatus(int a0) {}

	public void removeStatus(int a0) {}

	public void setMode(int a0) {}

	public void setSequence(int a0) {}

	public void setFrameIndex(int a0) {}

	public void setDepth(int a0) {}

	public void setLinkedSpriteId(int a0) {}

	public void setEquipped(int a0) {}

	public void link(Actor a0, Actor a1) {}

	public void follow(Actor a0) {}

	public void setVariant(int a0) {}

	public void setPhase(int a0) {}

	public void setElevation(int a0) {}

}
