package unnamed;

public final class GameScreen
implements Updatable, Drawable, Drawable2
{
   private static boolean paused = false;
   private static GameScreen instance;
   private static int mw;
   private static int mh;
   private static long lastTime;
   private static int state;
   private static int pendingMode;
   private static boolean keyError = false;
   private static final String[] storeNames = {"HPDH_OPTIONS", "HPDH_SAVE"};
   static int viewX;
   static int viewY;
   private static boolean initialized;
   private static int scrollMode = 0;
   private static int actorLoadIndex;
   private static int actorLoadStage;
   private static int scrollTicks = 0;
   private static int scrollVelocityX = 0;
   private static int scrollVelocityY = 0;
   private static Actor trackedActor;
   private static int panStep;
   private static int panDuration;
   static Actor[] sprites = null;
   static int spriteCount = 0;
   static int levelSpriteStart = 0;
   private static int queuedSpriteCount = 0;
   private static Actor[] spritePool;
   private static int pooledCount;
   private static Actor[] transferActors = null;
   private static int transferCount = 0;
   static Actor player;
   static Actor focusedActor;
   private static int[] buf = new int[4];
   private static short[] markers = new short[6];
   private static int channelZeroId;
   private static short[] channelZeroBuffer = new short[150];
   private static int channelTwoId;
   private static short[] channelTwoBuffer = new short[150];
   private static int channelCursor;
   private static int globalParameter;
   private static boolean menuOpen = false;
   private static boolean musicEnabled = true;
   private static int fadeLevel = 0;
   private static int fadeStep = 8;
   private static int busyTimer;
   private static int stageCounter = 0;
   private static int stageSubCounter = 0;
   private static short[][] textGroups = {{205, 170, 167, 168, 169, 171}, {172, 165, 207, 208}, {209, 210, 211, 212, 213},
           {309, 310, 311, 312, 313, 314, 315, 316, 317}};
   private static short[][] resourceRanges;
   private static int currentRegion;
   private static int visitedRegions;
   private static byte[][] regionLinks;
   private static int currentArea;
   private static int targetArea;
   private static int arrivalX;
   private static int arrivalY;
   private static short[] tileIndices;
   private static byte[] tileLayer;
   private static byte[] tileFlags;
   public static Renderer interpreter;
   private static int eventCount;
   private static byte[] saveBuffer;
   private static byte[][] areaStates;
   private static byte[] areaSaved;
   private static short savedActorCount;
   private static byte[] recordBuffer;
   private static int recordOffset;
   public static int displayValue;
   private static int camMode;
   static int playerForm;
   private static int formTimer;
   static boolean cinematicMode;
   private static int eventFlags;
   private static int blockedEventFlags;
   private static boolean stageActive;
   public static int regionFlags;

   // Serializes the current area's actors into its saved state slot.
   private static void saveCurrentState(boolean markSaved) {
      int detachedCount = 0;
      // A copy of the first 200 slots is taken so that the reordering below is only used for
      // writing and is undone at the end; the live sprite order is left as it was.
      Actor[] originalOrder = new Actor[200];
      for (int index = 0; index < 200; index++) {
         originalOrder[index] = sprites[index];
      }
      // persistent actors go to their own slot; those without a slot are moved to the end
      for (int index = 0; index < spriteCount; index++) {
         Actor actor;
         if ((actor = sprites[index]) != null && actor.isPersistent()) {
            int slot;
            // slotIndex_ is one-based, so 0 means the actor has no slot of its own. Such actors
            // are packed downward from slot 199, for example the first at 199 and the second at
            // 198.
            if ((slot = actor.slotIndex_ - 1) < 0) {
               slot = 199 - detachedCount++;
            }
            if (slot != index) {
               sprites[index] = sprites[slot];
               sprites[slot] = actor;
               // Step back so the actor just swapped into this index is checked in turn, not
               // skipped.
               index--;
            }
         }
      }
      DataWriter writer;
      (writer = new DataWriter()).open(saveBuffer);
      if (markSaved) {
         areaSaved[currentArea] = 1;
      }
      // There is one entry per saved slot. A persistent actor writes its own data, and any other
      // slot writes a single -1 byte as a placeholder, so the positions line up when read back.
      for (int index = 0; index < savedActorCount; index++) {
         Actor actor;
         if ((actor = sprites[index]) != null && actor.isPersistent()) {
            actor.writeTo(writer);
         } else {
            writer.writeByte((byte) -1);
         }
      }
      // Detached actors follow as a count and then a kind byte plus the actor's data each. The
      // kind must come first so a reader can tell what to build before reading the rest.
      writer.writeShort((short) detachedCount);
      for (int index = 200 - detachedCount; index < 200; index++) {
         writer.writeByte((byte) sprites[index].kind);
         sprites[index].writeTo(writer);
      }
      // The area buffer is reallocated only when the size changes; otherwise it is overwritten in
      // place.
      if (areaStates[currentArea] == null || areaStates[currentArea].length != writer.length) {
         areaStates[currentArea] = new byte[writer.length];
      }
      System.arraycopy(writer.buffer, 0, areaStates[currentArea], 0, writer.length);
      writer.close();
      for (int index = 0; index < 200; index++) {
         sprites[index] = originalOrder[index];
      }
   }

   private static void releaseSpriteResources() {
      tileIndices = null;
      tileLayer = null;
      tileFlags = null;
      System.gc();

      // Actors that are not pooled are reset before being dropped. Pooled ones are only unlinked
      // from sprites, because the pool keeps them for reuse.
      for (int index = 0; index < spriteCount; index++) {
         if (sprites[index] != null) {
            if (!isPooled(sprites[index])) {
               sprites[index].reset();
            }
            sprites[index] = null;
         }
      }

      System.gc();
      spriteCount = 0;
      levelSpriteStart = 0;
      queuedSpriteCount = 0;
      pooledCount = 0;

      // pooled actors are packed to the front of the pool
      for (int index = 0; index < 200; index++) {
         if (spritePool[index] != null && isPooled(spritePool[index])) {
            Actor sprite = null;
            if (spritePool[pooledCount] != null) {
               sprite = spritePool[pooledCount];
            }

            spritePool[pooledCount] = spritePool[index];
            if (sprite != null) {
               spritePool[index] = sprite;
            }

            pooledCount++;
         }
      }

      actorLoadIndex = 0;
      actorLoadStage = 0;
   }

   private static void populateByActiveLevel(int linkId, boolean withTransition) {
      byte[] links = regionLinks[currentRegion];
      int offset = 0;

      // links are stored as triples: id, arrival x, arrival y
      int area;
      while (true) {
         if (offset >= links.length) {
            area = Integer.MIN_VALUE;
            break;
         }

         if (links[offset] == linkId) {
            area = offset / 3;
            break;
         }

         offset += 3;
      }

      // targetArea is set even when nothing matched; Integer.MIN_VALUE then marks that there is no
      // target.
      targetArea = area;
      if (area == Integer.MIN_VALUE) {
         return;
      }
      byte[] regionData = regionLinks[currentRegion];
      // Re-entering the current area skips the arrival point and the player reset.
      if (targetArea == currentArea) {
         pendingMode = 13;
         changeState(true, 12);
         return;
      }
      int entry = targetArea * 3;
      // Arrival coordinates are signed bytes, so they range from -128 to 127.
      byte entryX = regionData[entry + 1];
      byte entryY = regionData[entry + 2];
      arrivalX = entryX;
      arrivalY = entryY;
      pendingMode = 13;
      // Form 3 survives an area change; every other form reverts to 0 with its timer cleared.
      if (playerForm != 3) {
         playerForm = 0;
         formTimer = 0;
      }

      if (player != null) {
         player.setState(0);
      }

      setFrame(-1, 0);
      if (focusedActor != null) {
         focusedActor = null;
      }

      if (withTransition) {
         changeState(true, 11);
         return;
      }
      setState(11);
   }

   private static void loadInitialResources() {
      short[] range;
      // Resource ids run from range[0] inclusive to range[1] exclusive.
      for (int id = (range = resourceRanges[0])[0]; id < range[1]; id++) {
         loadResource(id);
      }
   }

   private static void loadResource(int id) {
      byte[] data = ResourceLoader.load(id);
      interpreter.run(data);
   }

   public static int callScript(int function, int argument) {
      int[] args;
      (args = new int[1])[0] = argument;
      interpreter.call(function, args, 1);
      // This always returns 0, whatever the script did.
      return 0;
   }

   public static int callScript(int function, int first, int second) {
      int[] args;
      (args = new int[4])[0] = first;
      args[1] = second;
      // The two-value form always passes four arguments, with the last two set to zero.
      args[2] = 0;
      args[3] = 0;
      interpreter.call(function, args, 4);
      return 0;
   }

   /**
    * Operands are read from the stream in a fixed order for each command. Every case must consume
    * exactly its own operands, even ones it ignores, or the reads after it go out of step.
    */
   public final void executeCommand(int command, Renderer in) {
      switch (command) {
      case 1: {
         int id = in.readInt();
         int x = in.readInt();
         int y = in.readInt();
         findSpriteById(id).setLocation(x, y);
         return;
      }
      case 2: {
         Actor actor;
         if ((actor = findSpriteById(in.readInt())) != null) {
            removeSprite(actor);
            return;
         }
         break;
      }
      case 3: {
         int id = in.readInt();
         int dx = in.readInt();
         int dy = in.readInt();
         int mode = in.readInt();
         Actor actor = findSpriteById(id);
         // Id 16000 stands for the player. For it, mode only switches the player on or off, and
         // the offsets are ignored.
         if (id == 16000) {
            if (mode == 0) {
               setPlayerActive(false);
               return;
            }
            setPlayerActive(true);
            return;
         }
         if (mode == 0) {
            walkTo(actor, dx, dy);
            return;
         }
         scrollCameraTo(actor.x + dx, actor.y + dy);
         return;
      }
      case 4: {
         int id = in.readInt();
         int mask = in.readInt();
         Actor actor;
         if ((actor = findSpriteById(id)) != null) {
            actor.flags |= mask;
            return;
         }
         break;
      }
      case 5: {
         int id = in.readInt();
         int mask = in.readInt();
         Actor actor;
         if ((actor = findSpriteById(id)) != null) {
            actor.flags &= ~mask;
            return;
         }
         break;
      }
      case 6:
         setAttribute(in.readInt(), in.readInt(), in.readInt());
         return;
      case 7: {
         Actor actor;
         // Writes 0 back when no actor has that id.
         in.writeInt((actor = findSpriteById(in.readInt())) != null ? actor.data : 0);
         return;
      }
      case 8:
         setAttribute(in.readInt(), 1, in.readInt());
         return;
      case 9: {
         int spriteId = in.readInt();
         int x = in.readInt();
         int y = in.readInt();
         int parameter = in.readInt();
         // -1 from the script is turned into Integer.MIN_VALUE before placing the sprite.
         if (spriteId == -1) {
            spriteId = Integer.MIN_VALUE;
         }
         placeSprite(x, y, spriteId, parameter, 0);
         return;
      }
      case 10: {
         int slot = in.readInt();
         int x = in.readInt();
         int y = in.readInt();
         // These two operands are read only to keep the stream aligned; their values are dropped.
         in.readInt();
         in.readInt();
         // markers holds three shorts per slot (a set flag, x and y), so with six entries only
         // slots 0 and 1 fit.
         int base = slot * 3;
         markers[base] = 1;
         markers[base + 1] = (short) x;
         markers[base + 2] = (short) y;
         return;
      }
      case 11: {
         int linkId = in.readInt();
         int first = in.readInt();
         int second = in.readInt();
         int third = in.readInt();
         if (canActivate()) {
            buf[0] = first;
            buf[1] = second;
            buf[2] = third;
            beginTransition(1);
            player.setState(0);
            transferCount = 0;
            // Holds the loaded actors that move with the player into the next area, up to five.
            transferActors = new Actor[5];
            // actors that follow the player into the next area
            for (int index = levelSpriteStart; index < spriteCount; index++) {
               Actor actor;
               if (sprites[index] != null && (actor = sprites[index]).isLoaded()) {
                  switch (actor.kind) {
                  case 9:
                     actor.data = 1;
                     actor.intVars[0] = 0;
                     actor.updateFrame();
                     break;
                  default:
                     break;
                  }
                  // Cleared so the actor is treated as slotless and carries no attachment from the
                  // area it leaves.
                  actor.slotIndex_ = 0;
                  actor.attachment = null;
                  transferActors[transferCount] = actor;
                  transferCount++;
               }
            }
            populateByActiveLevel(linkId, true);
            return;
         }
         // The operands have already been read, so refusing the transfer here still leaves the
         // stream aligned.
         handleEvent(304, 201);
         return;
      }
      case 12:
         applyCommand(in.readInt(), in.readInt());
         return;
      case 13: {
         int id = in.readInt();
         int channel = in.readInt();
         if (channel == 0) {
            channelZeroId = id;
            channelZeroBuffer[0] = 0;
         }
         if (channel == 2) {
            channelTwoId = id;
            channelTwoBuffer[0] = 0;
         }
         // Setting the cursor to Integer.MIN_VALUE makes playback of the newly chosen channel
         // start over.
         channelCursor = Integer.MIN_VALUE;
         return;
      }
      case 14: {
         int first = in.readInt();
         int second = in.readInt();
         int third = in.readInt();
         int fourth = in.readInt();
         Actor actor;
         (actor = createActor(13)).init(first, second, fourth, third);
         registerSprite(actor);
         return;
      }
      case 15: {
         int bit = in.readValue();
         player.addStatus(1 << bit);
         return;
      }
      case 16: {
         int bit = in.readValue();
         player.removeStatus(1 << bit);
         return;
      }
      case 17:
         if (camMode == 0) {
            // The region counts as visited only when camMode is 0, and its flag is set only the
            // first time.
            visitedRegions |= 1 << currentRegion;
            if ((regionFlags & 1 << currentRegion) == 0) {
               setFlag((short) currentRegion);
            }
         }
         stageCounter = 0;
         stageSubCounter = 0;
         stageActive = false;
         clearLayer(12);
         clearLayer(2);
         setScreen(10);
         setCursor(0);
         busyTimer = 0;
         return;
      case 18: {
         int offset = recordOffset;
         recordBuffer[offset] = (byte) in.readInt();
         offset++;
         int count = in.readInt();
         for (int index = 0; index < count; index++) {
            recordBuffer[offset + index] = (byte) in.readInt();
         }
         // every record takes five bytes
         recordOffset += 5;
         return;
      }
      case 19:
         applyScene(in.readInt());
         return;
      case 20:
         moveSprite(1, in.readInt(), in.readInt());
         return;
      case 21:
         moveSprite(0, in.readInt(), in.readInt());
         return;
      case 24: {
         int id = in.readInt();
         int x = in.readInt();
         int y = in.readInt();
         Actor actor;
         (actor = new Actor(19)).configure((short) id, (short) x, (short) y, (short) x, (short) y, -1);
         actor.activate();
         registerSprite(actor);
         return;
      }
      case 25:
         setEventState(1 << in.readInt(), in.readInt(), in.readInt());
         return;
      case 26: {
         int bit = in.readInt();
         in.readInt();
         resetEvent(1 << bit);
         return;
      }
      case 27:
         changeState(true, 13);
         return;
      case 28:
         changeState(false, 13);
         return;
      case 29: {
         int id = in.readInt();
         int targetX = in.readInt();
         int targetY = in.readInt();
         Actor actor;
         if ((actor = findSpriteById(id)) != null && actor.kind == 9) {
            actor.shortVars[0] = (short) targetX;
            actor.shortVars[1] = (short) targetY;
            actor.intVars[0] = 0;
            actor.setMode(2);
            return;
         }
         break;
      }
      case 30:
         setSwitch(in.readInt(), in.readInt() > 0);
         return;
      case 31:
         endScene();
         return;
      case 32: {
         int x = in.readInt();
         int y = in.readInt();
         if (in.readInt() == 0) {
            adjustScroll(x, y);
            return;
         }
         scrollCameraTo(x, y);
         return;
      }
      case 33: {
         int mapId = in.readInt();
         setScreen(11);
         changeState(false, 14);
         populateMap(-1, mapId);
         return;
      }
      case 34: {
         int id = in.readInt();
         int enabled;
         if ((enabled = in.readInt()) == 1 && !canActivate()) {
            handleEvent(304, 201);
            return;
         }
         findSpriteById(id).setEnabled(enabled != 0);
         return;
      }
      case 35: {
         int id = in.readInt();
         int x = in.readInt();
         int y = in.readInt();
         findSpriteById(id).setPosition(x, y);
         return;
      }
      case 36: {
         int id = in.readInt();
         int value = in.readInt();
         findSpriteById(id).setSequence(value);
         return;
      }
      case 37: {
         int id = in.readInt();
         int value = in.readInt();
         findSpriteById(id).setFrameIndex(value);
         return;
      }
      case 38: {
         int id = in.readInt();
         int value = in.readInt();
         findSpriteById(id).setDepth(value);
         return;
      }
      case 40: {
         int id = in.readInt();
         int value = in.readInt();
         findSpriteById(id).setLinkedSpriteId(value);
         return;
      }
      case 41: {
         int firstId = in.readInt();
         int secondId = in.readInt();
         Actor first = findSpriteById(firstId);
         Actor second;
         int dx = (second = findSpriteById(secondId)).x - first.x;
         int dy = second.y - first.y;
         // squared distance between the two actors
         in.writeInt(dx * dx + dy * dy);
         return;
      }
      case 42: {
         int x = in.readInt();
         int y = in.readInt();
         int duration = in.readInt();
         scrollVelocityX = 0;
         scrollVelocityY = 0;
         // The camera is panned so the point ends up centred. For example, with a width of 240 and
         // x at 500, the view pans to 380.
         panCameraTo(x - Screen.width / 2, y - Screen.height / 2);
         panDuration = duration;
         scrollMode = 4;
         return;
      }
      case 43: {
         int value = in.readValue();
         player.setEquipped(value);
         return;
      }
      case 44: {
         int firstId = in.readInt();
         int secondId = in.readInt();
         int linkId = in.readInt();
         Actor first = findSpriteById(firstId);
         Actor second = findSpriteById(secondId);
         findSpriteById(linkId).link(first, second);
         return;
      }
      case 45:
         setFormTimer(in.readInt());
         return;
      case 46: {
         int id = in.readInt();
         int direction = in.readInt();
         Actor actor;
         if ((actor = findSpriteById(id)) != null) {
            if (focusedActor != null) {
               focusedActor.setSelected(false);
            }
            focusedActor = actor;
            player.faceTowards(focusedActor.x, focusedActor.y);
         }
         // The direction is applied even when no actor with that id exists. Any earlier focused
         // actor is deselected first.
         player.setDirection(direction);
         return;
      }
      case 48:
         setFlag((short) in.readInt());
         return;
      case 49: {
         int bit = 1 << in.readInt();
         // Bits in blockedEventFlags can never be set by this command, though clearing them still
         // works.
         if ((blockedEventFlags & bit) == 0) {
            eventFlags |= bit;
         }
         return;
      }
      case 50: {
         int bit = 1 << in.readInt();
         eventFlags &= ~bit;
         return;
      }
      case 51:
         if (in.readCount() > 0) {
            fadeLevel = 32;
            fadeStep = 8;
            setScreen(9);
            return;
         }
         fadeLevel = 0;
         fadeStep = -8;
         setScreen(9);
         return;
      case 52:
         if (in.readCount() > 0) {
            musicEnabled = true;
            // musicEnabled ends up true on both paths; only the cinematic flag and the scroll mode
            // differ.
            cinematicMode = true;
            scrollMode = 6;
            return;
         }
         musicEnabled = true;
         cinematicMode = false;
         scrollMode = 0;
         return;
      case 53: {
         saveCurrentState(true);
         if (camMode == 0) {
            persistData(1, true);
         } else {
            saveGame(true);
         }
         Actor actor = createActor(13);
         int x = viewX + Screen.width >> 1;
         int y = viewY + Screen.height >> 1;
         if (player != null) {
            x = player.x;
            // The effect is raised 26 units above the player's position when a player exists.
            y = player.y - 26;
         }
         actor.init(x, y, 20, 184);
         registerSprite(actor);
         return;
      }
      case 54: {
         int id = in.readInt();
         int targetId = in.readInt();
         Actor actor = findSpriteById(id);
         Actor target = findSpriteById(targetId);
         if (actor != null && target != null) {
            if (actor.kind == 9) {
               actor.setMode(1);
               actor.follow(target);
               return;
            }
            if (actor.kind == 0) {
               actor.faceTowards(target.x, target.y);
               actor.setState(0);
               // Forms 1 and 2 use a separate animation set that starts at 36 instead of 4, each
               // offset by the actor's first int var.
               if (playerForm != 1 && playerForm != 2) {
                  actor.setAnim(4 + actor.intVars[0]);
                  return;
               }
               actor.setAnim(36 + actor.intVars[0]);
               return;
            }
         }
         break;
      }
      case 56: {
         int id = in.readInt();
         int value = in.readInt();
         Actor actor;
         if ((actor = findSpriteById(id)) != null) {
            actor.shortVars[15] = (short) value;
         }
         break;
      }
      default:
         break;
      }
   }

   public final int queryValue(int key) {
      int value = 0;
      switch (key) {
      case 1:
         // This reports 1 once busyTimer has run down to zero or below.
         value = busyTimer <= 0 ? 1 : 0;
         break;
      case 2:
         value = Screen.activeKeys;
         break;
      case 3:
         value = Screen.pressedKeys;
         break;
      default:
         break;
      }
      return value;
   }

   private static void setAttribute(int id, int attribute, int value) {
      switch (attribute) {
      // Attribute 0 ignores id and always writes to the player.
      case 0:
         player.data = value;
         return;
      // Attribute 1 means something different for each actor kind. Kinds that are not listed below
      // store the value in data.
      case 1: {
         Actor actor;
         if ((actor = findSpriteById(id)) != null) {
            if (actor.kind == 0) {
               actor.setState(value);
               return;
            }
            if (actor.kind == 2) {
               actor.setLinkedSpriteId(value);
               return;
            }
            if (actor.kind == 12) {
               actor.setVariant(value);
               return;
            }
            if (actor.kind == 9) {
               actor.setMode(value);
               return;
            }
            if (actor.kind == 31) {
               actor.setPhase(value);
               return;
            }
            actor.data = value;
            return;
         }
         break;
      }
      case 2: {
         Actor actor;
         if ((actor = findSpriteById(id)) != null) {
            actor.setLocation(value, actor.y);
            return;
         }
         break;
      }
      case 3: {
         Actor actor;
         if ((actor = findSpriteById(id)) != null) {
            actor.setLocation(actor.x, value);
            return;
         }
         break;
      }
      case 4: {
         Actor actor;
         if ((actor = findSpriteById(id)) != null) {
            // For the player, the value is applied through placeAt at the current position rather
            // than through setElevation.
            if (id == 16000) {
               player.placeAt(player.x, player.y, value);
               return;
            }
            actor.setElevation(value);
            return;
         }
         break;
      }
      case 5: {
         Actor actor;
         if ((actor = findSpriteById(id)) != null) {
            actor.setAnim(value);
            return;
         }
         break;
      }
      case 6: {
         Actor actor;
         if ((actor = findSpriteById(id)) != null) {
            actor.speed = value;
            return;
         }
         break;
      }
      case 7: {
         Actor actor;
         if ((actor = findSpriteById(id)) != null) {
            actor.priority = value;
            return;
         }
         break;
      }
      // Attribute 8 is global and ignores id.
      case 8:
         globalParameter = value;
         break;
      default:
         break;
      }
   }

   public static void resetEventCount() {
      eventCount = 0;
   }
}
