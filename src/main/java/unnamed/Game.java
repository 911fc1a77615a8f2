package unnamed;

import java.util.Random;

/**
 * Holds the game state as static fields, so every method here reads and writes one shared instance
 * of it.
 */
public final class Game implements GameConfig, GameDefs, DataProvider {
	private static boolean pending = false;
	private static int markerX;
	private static int markerY;
	private static boolean locked = false;
	static int cameraX;
	static int cameraY;
	private static boolean visible;
	private static int cameraMode = 0;
	private static int cursorX = 0;
	private static int comboCount = 0;
	private static Actor activeSprite;
	private static int anchorX;
	private static int anchorY;
	static int blinkTick = 0;
	private static Actor[] activeSprites = null;
	static Actor player;
	private static int[] commandArgs = new int[4];
	static int activeModes;
	private static short[] itemSlots = new short[6];
	public static final short[] ITEM_IDS = 
		{ 277, 278, 279, 280, 281, 282, 283, 284, 285, 286,
		287, 288, 289, 290, 291, 292, 293, 294, 295, 296, 297, 298 };
	static byte[] byteBuffer = new byte[22];
	private static short[] detailGlyphs	= new short[150];
	private static boolean refreshPending = false;
	private static Settings extraBuffer = new Settings();
	private static boolean firstRun = true;
	private static boolean[] switches;
	private static short[] sortIndex = new short[200];
	static int[] cursorState = new int[4];
	static Random random = new Random();
	public static Object canvas;
	private static Object dataHolder;
	static Sprite[] sprites;
	private static int levelWidthPx;
	private static int levelHeightPx;
	private static byte[] collisionMap;
	private static int collisionMapWidth;
	private static int pathCapacity;
	// row, column, cost triples
	private static short[] pathNodes;
	private static byte[] visitedBits;
	private static int pathCount;
	static int aiState;
	/**
	 * Holds the last mode given to setMode, or a state copied in by switchMode; it does not count
	 * time.
	 */
	private static int modeTimer;
	static int modeStep;
	// node tree: +0 id, +1 state, +2 type, +3 transitions offset, +4 child offset,
	// +5 script offset, +6 script entry count, +8 next sibling offset
	private static short[] mapData;
	private static int[] slotOffsets;
	private static int[] slotTargets;
	private static int[] slotStates;
	private static int[] slotTypes;
	/**
	 * Each entry takes 4 ints: command, element, threshold and a running counter at +3 that starts
	 * at 0 and is changed by notifyCombat.
	 */
	private static int[][] slotScripts;
	private static int combatPhase;
	private static int combatTarget;
	private static int combatAlt;
	private static int frameTick;
	/**
	 * Bit 0 enables sounds played through sounds, and bit 1 enables tracks played by playTrack.
	 */
	private static byte byteValue;
	private static ResourcesReader sounds;
	private static int[] soundIds;
	private static long lastKey2;
	private static boolean jumpAllowed;
	
	/**
	 * Works on 16 px cells and returns (y, x) pixel pairs that always end with the target. On any
	 * failure it returns only the target pair, which gives a straight line.
	 */
	public static short[] findPath(final int startPixelX, final int startPixelY, final int targetPixelX, final int targetPixelY) {
		int maxNodes = levelWidthPx / 16;
		int maxNodes2 = levelHeightPx / 16;
		// Holds one bit per cell. For a 320x240 level that is 20x15 = 300 cells, so 300 >> 3 = 37,
		// plus 1 gives 38 bytes.
		visitedBits = new byte[(maxNodes * maxNodes2 >> 3) + 1];
		short[] result = null;
		boolean bFailed = false;
	
		if (!checkRange(startPixelX, startPixelY, targetPixelX, targetPixelY)) {
			bFailed = true;
		}
		
		if (pathNodes == null) {
			pathNodes = new short[pathCapacity * 3];
		}
		
		if (!bFailed) {
			try {
				pathCount = 0;
				int currentY = startPixelY / 16;
				int currentX = startPixelX / 16;
				int targetY = targetPixelY / 16;
				int targetX = targetPixelX / 16;
				int currentCost = 0;
				int pathIdx = 0;
				boolean bFound = false;
	
				outerLoop: while (currentY != targetY || currentX != targetX) {
					for (int dy = -1; dy <= 1; dy++) {
						int nextY = currentY + dy;
						if (nextY < maxNodes2 && nextY >= 0) {
							for (int dx = -1; dx <= 1; dx++) {
								int nextX = currentX + dx;
								if (nextX < maxNodes && nextX >= 0 && (dy != 0 || dx != 0)) {
									if (nextY == targetY && nextX == targetX) {
										bFound = true;
										break outerLoop;
									}
	
									if (nextY >= maxNodes2 || nextX >= maxNodes) {
										continue;
									}
	
									int visitIdx = (nextY * maxNodes) + nextX;
									int bitMask = 1 << (visitIdx & 7);
									int byteIdx = visitIdx >> 3;
									if ((visitedBits[byteIdx] & bitMask) != 0) {
										visitedBits[byteIdx] |= (byte) bitMask;
										continue;
									}
	
									int cost = currentCost + 1;
									// This is the cell centre, so cell 3 gives 3 * 16 + 8 = 56.
									int pixelX = (nextX << 4) + 8;
									int pixelY = (nextY << 4) + 8;
									boolean usable;
									check: {
										if (nextY >= 0 && nextX >= 0 && pixelX <= levelWidthPx && pixelY <= levelHeightPx) {
											// each path cell covers 2x2 collision cells
											int cellRow = nextY << 1;
											int cellCol = nextX << 1;
											for (int row = cellRow; row < cellRow + 2; row++) {
												for (int col = cellCol; col < cellCol + 2; col++) {
													if (!(col >= 0 && row >= 0 && col << 3 < levelWidthPx && row << 3 < levelHeightPx
															&& collisionMap[collisionMapWidth * row + col] == 0)) {
														usable = false;
														break check;
													}
												}
											}
											// Skips the cell if the queue already holds it at the
											// same or a lower cost.
											for (int node = 0; node < pathCount; node += 3) {
												if (pathNodes[node] == nextY && pathNodes[node + 1] == nextX && cost >= pathNodes[node + 2]) {
													usable = false;
													break check;
												}
											}
											usable = !isOccupied(pixelX, pixelY, 7);
										} else {
											usable = false;
										}
									}
									if (!usable) {
										visitedBits[byteIdx] |= (byte) bitMask;
										continue;
									}
	
									pathNodes[pathCount] = (short) nextY;
									pathNodes[pathCount + 1] = (short) nextX;
									pathNodes[pathCount + 2] = (short) cost;
									pathCount += 3;
	
									// A full queue ends the search the same way as reaching the
									// target, so a path is still built from the cell being
									// expanded.
									if (pathCount >= (pathCapacity - 1) * 3) {
										System.out.println("Shortest path Stack Overflow");
										bFound = true;
										break outerLoop;
									}
	
									visitedBits[byteIdx] |= (byte) bitMask;
								}
							}
						}
					}
	
					// If the queue is used up without reaching the target, bFound stays false and
					// the fallback is used.
					if (bFound || pathIdx >= pathCount) {
						break;
					}

					currentY = pathNodes[pathIdx];
					currentX = pathNodes[pathIdx + 1];
					currentCost = pathNodes[pathIdx + 2];
					pathIdx += 3;
				}
	
				visitedBits = null;
	
				if (bFound) {
					// Walks the queue backwards from the cell next to the target. It takes each
					// neighbour whose cost is no higher than the current one and fills the (y, x)
					// pairs from the end.
					short[] reversePath = new short[currentCost << 1];
					int writeIdx = currentCost - 1;
					for (int i = pathCount - 3; i >= 0; i -= 3) {
						if (currentCost < pathNodes[i + 2] || (currentY - pathNodes[i]) > 1
								|| (currentY - pathNodes[i]) < -1 || (currentX - pathNodes[i + 1]) > 1
								|| (currentX - pathNodes[i + 1]) < -1) {
							continue;
						}
	
						currentY = pathNodes[i];
						currentX = pathNodes[i + 1];
						reversePath[writeIdx << 1] = (short) ((currentY << 4) + 8);
						reversePath[(writeIdx << 1) + 1] = (short) ((currentX << 4) + 8);
						writeIdx--;
						currentCost--;
					}
	
					// drop waypoints that can be skipped
					int optIdx = 0;
					int startX = startPixelX;
					int startY = startPixelY;
					short prevStartX = 0;
					short prevStartY = 0;
					// When the start cell touches the target, currentCost is 0 and this array is
					// empty, so the reads here throw and the catch returns the fallback.
					short prevEndX = reversePath[1];
					short prevEndY = reversePath[0];
	
					for (int i = 0; i < reversePath.length;) {
						if (checkRange(startX, startY, prevEndX, prevEndY)) {
							startX = prevStartX;
							startY = prevStartY;
							reversePath[optIdx + 1] = (short) startX;
							reversePath[optIdx] = (short) startY;
							optIdx += 2;
						}
	
						// A -1 marks a slot that the copy loop below leaves out.
						reversePath[i] = -1;
						reversePath[i + 1] = -1;
	
						i += 2;
						if (i >= reversePath.length) {
							break;
						}
	
						prevStartX = prevEndX;
						prevStartY = prevEndY;
						prevEndX = reversePath[i + 1];
						prevEndY = reversePath[i];
					}
	
					// Adds one more pair so the target itself can go at the end.
					optIdx += 2;
					result = new short[optIdx];
					int outIdx = 0;
					for (int i = 0; i < reversePath.length; i += 2) {
						if (reversePath[i] != -1) {
							result[outIdx] = reversePath[i];
							result[outIdx + 1] = reversePath[i + 1];
							outIdx += 2;
						}
					}
					result[outIdx] = (short) targetPixelY;
					result[outIdx + 1] = (short) targetPixelX;
				} else {
					bFailed = true;
				}
			} catch (Exception e) {
				bFailed = true;
			}
		}
	
		if (bFailed) {
			result = new short[2];
			// fallback: direct straight line to goal
			result[1] = (short) targetPixelX;
			result[0] = (short) targetPixelY;
		}
	
		return result;
	}
	
	public static void setMode(int mode) {
		// Only a change of mode reaches switchMode. Mode 3 maps to 4, mode 0 maps to 4 only while
		// aiState is 3, and every other mode maps to 2.
		if (modeTimer != mode) {
			modeTimer = mode;
			if (mode == 3) {
				switchMode(4);
			} else if (mode == 0) {
				if (aiState == 3) {
					switchMode(4);
				} else {
					switchMode(2);
				}
			} else {
				switchMode(2);
			}
		}
	}
	
	public static void switchMode(int mode) {
		// A move still in progress in state 0 or 2 is finished or cancelled before the state
		// changes.
		if ((aiState == 0 || aiState == 2) && (player.action == 6 || player.action == 3)) {
			int state = player.actionData[2];
			if (state == 12) {
				finishMove();
			} else if (state == 11) {
				player.setAction(7);
				changeAnimation(0);
				if (jumpAllowed) {
					setModeFlag(2);
					jumpAllowed = false;
				}
			}
		}
		
		modeStep = 0;
	
		aiState = mode;
		// Flag 0x0400 is set only in state 3 and cleared in states 0 to 2. Other modes set only
		// aiState.
		switch (aiState) {
		case 0:
			modeTimer = aiState;
			player.flags &= ~0x0400;
			queueMenuItem(3, 2, 3);
			break;
		case 1:
			modeTimer = aiState;
			queueMenuItem( 2, 2, 2);
			player.flags &= ~0x0400;
			break;
		case 2:
			queueMenuItem( 2, 2, 2);
			player.flags &= ~0x0400;
			player.resetMotion(true, false);
			break;
		case 3:
			modeTimer = aiState;
			player.flags |= 0x0400;
			queueMenuItem( 3, 1, 3);
			break;
		default:
			break;
		}
	}
	
	private static void enterCameraMode() {
		switchMode(1);
		cameraMode = 5;
	}
	
	public static void exitCameraMode() {
		setMode(0);
		cameraMode = 0;
	}
	
	/**
	 * Recomputes a parent from its children, and only when the parent is in state 1 or 2. If any
	 * child is not in state 2 or 3 the parent becomes 1, otherwise it becomes 2. Returns false
	 * when nothing was recomputed.
	 */
	private static boolean refreshNode(int target) {
		short flag;
		if ((flag = mapData[target + 4]) == 0) {
			return false;
		}
		
		int index = target + flag;
		
		if ((flag = mapData[target + 1]) != 1 && flag != 2) {
			return false;
		}
		
		int res = 2;
		if ((flag = mapData[index + 1]) != 2 && flag != 3) {
			res = 1;
			mapData[target + 1] = (short) res;
			return true;
		}
	
		do {
			if (mapData[index + 8] != 0) {
				index += mapData[index + 8];
				if ((flag = mapData[index + 1]) != 2 && flag != 3) {
					res = 1;
					mapData[target + 1] = (short) res;
					return true;
				}
			} else {
				mapData[target + 1] = (short) res;
				return true;
			}
		} while (true);
		
	}
	
	/**
	 * Looks through the siblings from start, and their subtrees, for the node whose id is
	 * triggerState, then moves it to targetState. targetNext is the end of the enclosing range,
	 * used when there is no next sibling.
	 */
	private static boolean propagateState(int start, int triggerState, int targetState, int targetNext) {
		for (;;) {
			if (triggerState == mapData[start] && mapData[start + 1] != targetState) {
				mapData[start + 1] = (short) targetState;
				short child = mapData[start + 4];
				short next = mapData[start + 8];
				int siblingEnd = next == 0 ? targetNext : start + next;
				int transitionsEnd = child == 0 ? siblingEnd : start + child;
				int entryEnd;
				// Each transition entry is a state, then a size (0 means it runs to the end of the
				// region), then (command, a, b) triples. Only command 3 runs, and only for the new
				// state.
				for (int entry = start + mapData[start + 3]; entry < transitionsEnd; entry = entryEnd) {
					short entrySize = mapData[entry + 1];
					entryEnd = entrySize == 0 ? transitionsEnd : entry + entrySize;
					if (mapData[entry] == targetState) {
						for (int j = entry + 2; j < entryEnd; j += 3) {
							if (mapData[j] == 3) {
								runCommand(mapData[j + 1], mapData[j + 2]);
							}
						}
					}
				}
				refreshNode(start);
				return true;
			}
			
			short next = mapData[start + 8];
			short child = mapData[start + 4];
			if (child != 0 && propagateState(start + child, triggerState, targetState, next == 0 ? targetNext : start + next)) {
				// When a child changed, the parent is recomputed so it reflects its children.
				return refreshNode(start);
			}
			if (next == 0) {
				return false;
			}
			start += next;
		}
	}
	
	/**
	 * Returns the value of the first command-4 entry matching type, taken from an active slot of
	 * type 1 or 18. Returns Integer.MIN_VALUE if none matches.
	 */
	public static int lookupValue(final int type) {
		int resultValue = Integer.MIN_VALUE;
	
		for (int i = 0; i < 2; ++i) {
			if (slotTargets[i] != -1 && slotStates[i] == 1 && resultValue == Integer.MIN_VALUE) {
				int flag = slotTypes[i];
				int state = slotStates[i];
				int[] field = slotScripts[i];
				int value = Integer.MIN_VALUE;
				
				if (state == 1) {
					switch (flag) {
					case 1:
					case 18:
						for (int l = 0; l < field.length; l += 4) {
							if (field[l] == 4) {
								int entryId = field[l + 1];
								int entryValue = field[l + 2];
								if (entryId == type) {
									value = entryValue;
									break;
								}
							}
						}
						break;
					default:
						break;
					}
				}
				resultValue = value;
			}
		}
		
		return resultValue;
	}
	
	public static void notifyCombat(int phase, int target, int alt) {
		// These fields are valid only during this call and are reset at its end.
		combatPhase = phase;
		combatAlt = alt;
		combatTarget = target;
		
		for (int i = 0; i < 2; ++i) {
			if (slotTargets[i] != -1 && slotStates[i] == 1) {
				int type = slotTypes[i];
				int state = slotStates[i];
				int[] script = slotScripts[i];
				
				if (state == 1) {
					boolean dirty = false;
					switch (type) {
					case 1:
						for (int l = 0; l < script.length; l += 4) {
							if (script[l] == 4) {
								int element = script[l + 1];
								int threshold = script[l + 2];
								if (combatPhase == 1 && element == combatTarget) {
									++script[l + 3];
									if (script[l + 3] <= threshold) {
										// ITEM_IDS is indexed by the target, so combatTarget must
										// be in 0..21, the same range byteBuffer covers.
										showProgress(ITEM_IDS[combatTarget], script[l + 3], threshold);
									}
								}
							}
						}
						break;
					case 4:
						for (int l = 0; l < script.length; l += 4) {
							if (script[l] == 4) {
								int element = script[l + 1];
								if (combatPhase == 3 && element == combatTarget) {
									script[l + 3] = 1;
								}
							}
						}
						break;
					case 7:
						for (int l = 0; l < script.length; l += 4) {
							if (script[l] == 4) {
								int element = script[l + 1];
								if (combatPhase == 2 && element == combatTarget) {
									++script[l + 3];
								}
							}
						}
						break;
					case 13: {
						int done = 0;
						int total = 0;
						for (int l = 0; l < script.length; l += 4) {
							if (script[l] == 4) {
								++total;
								int element = script[l + 1];
								if (combatPhase == 3 && element == combatTarget) {
									script[l + 3] = 1;
									dirty = true;
								}
								if (script[l + 3] == 1) {
									++done;
								}
							}
						}
						if (dirty) {
							showProgress(224, done, total);
						}
						break;
					}
					case 17:
						for (int l = 0; l < script.length; l += 4) {
							if (script[l] == 4) {
								int element = script[l + 1];
								int threshold = script[l + 2];
								if (combatPhase == 3 && element == combatAlt) {
									++script[l + 3];
									dirty = true;
								}
								if (dirty) {
									showProgress(223, script[l + 3], threshold);
								}
							}
						}
						break;
					case 18:
						for (int l = 0; l < script.length; l += 4) {
							if (script[l] == 4) {
								int element = script[l + 1];
								int threshold = script[l + 2];
								if (combatPhase == 1 && element == combatTarget && byteBuffer[element] <= threshold) {
									showProgress(ITEM_IDS[combatTarget], byteBuffer[element], threshold);
								}
							}
						}
						break;
					default:
						break;
					}
				}
			}
		}
		
		combatPhase = 0;
		combatAlt = -1;
		combatTarget = -1;
	}
	
	private static void applySlot(int slot, int target, final int state) {
		// A target already held by slot 0 always goes to slot 0.
		if (target == slotTargets[0]) {
			slot = 0;
		}
	
		switch (state) {
		case 1:
			if (slot == 0) {
				// Activating slot 0 clears both slots before it is relinked.
				resetSlots();
			}
	
			linkSlot(slot, 0, target);
			slotTargets[slot] = target;
			int[] scripts = slotScripts[slot];
			if (scripts != null) {
				for (int i = 0; i < scripts.length; i += 4) {
					int command = scripts[i];
					int j = scripts[i + 1];
					int k = scripts[i + 2];
					if (command == 6) {
						runCommand(j, k);
					}
				}
			}
			break;
			
		case 2:
			// Clearing slot 0 also clears slot 1.
			slotTargets[slot] = -1;
			if (slot == 0) {
				slotTargets[1] = -1;
				itemSlots[0] = 2;
			}
	
		default:
			break;
		}
	
		// Walks the whole tree so parent states update before the slot records the new state.
		propagateState(0, target, state, mapData.length);
		slotStates[slot] = state;
	}
	
	/**
	 * Here state is a node id. The method copies that node's state, type and script triples into
	 * slot arrays of 4 ints per entry, so 3 triples give 12 ints. It recurses into children only
	 * for nodes that do not match.
	 */
	private static void linkSlot(final int slot, int index, final int state) {
		short size;
		while (true) {
			if (state == mapData[index]) {
				slotOffsets[slot] = index;
				slotStates[slot] = mapData[index + 1];
				slotTypes[slot] = mapData[index + 2];
		
				size = mapData[index + 6];
				if (size > 0) {
					slotScripts[slot] = new int[size << 2];
					for (int i = 0; i < mapData[index + 6]; i++) {
						slotScripts[slot][i << 2] 		= mapData[index + mapData[index + 5] + (i * 3)];
						slotScripts[slot][(i << 2) + 1] = mapData[index + mapData[index + 5] + (i * 3) + 1];
						slotScripts[slot][(i << 2) + 2] = mapData[index + mapData[index + 5] + (i * 3) + 2];
					}
				} else {
					slotScripts[slot] = null;
				}
			} else if ((size = mapData[index + 4]) != 0) {
				linkSlot(slot, index + size, state);
			}
			if ((size = mapData[index + 8]) == 0) {
				return;
			}
			index += size;
		}
	}
	
	// Recursive function
	private static int findNodeValue(int index, int end, int value0, int value1) {
		int nextIndex;
		for (; index < end; index = nextIndex) {
			short typeA = mapData[index + 3];
			short size2 = mapData[index + 4];
			short next = mapData[index + 8];
			nextIndex = next == 0 ? end : index + next;
	
			int val;
			if (size2 != 0 && (val = findNodeValue(index + size2, nextIndex, value0, value1)) != Integer.MIN_VALUE) {
				return val;
			}
	
			if (typeA != 0) {
				short stateA = mapData[index + 1];
				int transitionsEnd = size2 == 0 ? nextIndex : index + size2;
				int entry = index + typeA;
				int nodeValue;
	
				searchLoop: while (true) {
					if (entry >= transitionsEnd) {
						nodeValue = Integer.MIN_VALUE;
						break;
					}
					short sh2 = mapData[entry + 1];
					int innerEnd = sh2 == 0 ? transitionsEnd : entry + sh2;
	
					if (mapData[entry] == stateA) {
						entry += 2;
						for (; entry < innerEnd; entry += 3) {
							if (mapData[entry] == value0 && mapData[entry + 1] == value1) {
								nodeValue = mapData[entry + 2];
								break searchLoop;
							}
						}
					}
					entry = innerEnd;
				}
	
				if (nodeValue != Integer.MIN_VALUE) {
					return nodeValue;
				}
			}
		}
		return Integer.MIN_VALUE;
	}
	
	/**
	 * Only the state at +1 is stored, in tree order, so reading needs the same mapData layout that
	 * was used for writing.
	 */
	private static void serializeNodes(final ByteStream stream, int index, int end, final boolean writeIt) {
		int nextIndex;
		for (; index < end; index = nextIndex) {
			if (writeIt) {
				stream.writeShort(mapData[index + 1]);
			} else {
				mapData[index + 1] = stream.readShort();
			}
			short child = mapData[index + 4];
			short next = mapData[index + 8];
			nextIndex = next == 0 ? end : index + next;
			if (child != 0) {
				serializeNodes(stream, index + child, nextIndex, writeIt);
			}
		}
	}
	
	/**
	 * For each slot the layout is target, state, counter count, then one counter per script entry.
	 * Writing and reading must keep this order.
	 */
	private static void serializeSlotState(final ByteStream stateStream, final boolean writeState) {
		serializeNodes(stateStream, 0, mapData.length, writeState);
		if (writeState) {	// Writes data to stream
			for (int i = 0; i < 2; i++) {
				stateStream.writeShort((short) slotTargets[i]);
				stateStream.writeShort((short) slotStates[i]);
	
				if (slotTargets[i] != -1 && slotScripts[i] != null) {
					stateStream.writeShort((short) (slotScripts[i].length / 4));
	
					for (int j = 0; j < slotScripts[i].length; j += 4) {
						stateStream.writeShort((short) slotScripts[i][j + 3]);
					}
				} else {
					stateStream.writeShort((short) 0);
				}
			}
		} else {							// Reads data from stream
			for (int i = 0; i < 2; i++) {
				slotTargets[i] = stateStream.readShort();
				slotStates[i] = stateStream.readShort();
	
				if (slotTargets[i] != -1) {
					// The scripts are rebuilt from mapData before their counters are restored over
					// them.
					linkSlot(i, 0, slotTargets[i]);
				}
	
				int slotArraySize = stateStream.readShort();
				for (int j = 0, k = 0; j < slotArraySize; j++, k += 4) {
					slotScripts[i][k + 3] = stateStream.readShort();
				}
			}
		}
	}
	
	public static void drawPointer(final Graphics graphics, final int x, final int y) {
		Sprite sprite = sprites[12];
		Sprite.setGraphics(graphics);
		// Converts world coordinates to screen coordinates, and frameTick cycles through the
		// animation frames.
		sprite.drawFrame(1, frameTick % sprite.frameCount(1), x - cameraX, y - cameraY, 0);
	}
	
	public final byte[] loadBytes(int id) {
		return DataLoader.load(id);
	}
	
	public static void playSound(int soundIndex) {
		if (soundIndex >= 0 && soundIds[soundIndex] >= 0) {
			playSoundChannel(soundIndex, false);
		}
	}
	
	private static void playSoundChannel(int soundIndex, boolean loop) {
		if (soundIndex >= 0 && soundIds[soundIndex] >= 0) {
			if ((byteValue & 1) != 0) {
				// ignore requests that come too soon after the previous one
				if (Clock.now() - lastKey2 < 1500L) {
					return;
				}
				
				lastKey2 = Clock.now();
				
				sounds.setLoopCount(loop ? -1 : 1);
				sounds.play(soundIds[soundIndex]);
			}
		}
	}
	
	private static void stopResources() {
		if ((byteValue & 1) != 0) {
			sounds.stop();
		}
	}
	
	public static void playTrack(int audioTrackId) {
		if ((byteValue & 2) != 0) {
			ResourcesReader.playEffect(audioTrackId);
		}
	}
	
	private static boolean hasResources() {
		if ((byteValue & 1) == 0) {
			return false;
		}
		
		return true;
	}
	
	private static void setResourcesEnabled(boolean bval) {
		if (bval) {
			byteValue |= 1;
		} else {
			byteValue = (byte) (byteValue & ~1);
			// Turning sounds off also stops the one currently playing.
			sounds.stop();
		}
	}
	
	private static boolean hasMusic() {
		if ((byteValue & 2) == 0) {
			return false;
		}
		
		return true;
	}
}
