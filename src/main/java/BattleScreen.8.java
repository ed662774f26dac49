final class BattleScreen extends Engine
{
	private static int[] DIRS = { 0, -1, 1, 0, 0, 1, -1, 0 };

	private static int[] dayTicks = new int[4];
	private static int level = 1;
	static int mapWidth;
	private static byte[] cellOccupant;
	static int viewY;
	private static int viewWidth;
	private static int viewHeight;
	private static int[] tileFlags = null;
	private static byte[] unitType = new byte[100];
	private static byte[] unitState = new byte[100];
	private static byte[] unitLevel = new byte[100];
	private static short[] unitY = new short[100];
	private static short[] angles = new short[100];
	private static byte[] flags = new byte[100];
	private static short[] particleData = new short[800];
	private static byte[] alphaTable = new byte[100];
	private static byte[] slotState = new byte[100];
	private static int[] levelBonus = { 100, 120, 150, 200 };

	private static byte[] cellTypes = new byte[200];
	private static byte[] blockLocked = new byte[200];
	private static short[] blockWeight = new short[200];
	private static int[] blockRow = new int[200];
	private static int[] blockCol = new int[200];
	private static int[] blockLink = new int[200];
	private static int[] blockGroup = new int[200];
	private static short[] blockShape = new short[200];
	private static short[] blockMark = new short[200];
	private static short[] blockHeat = new short[200];
	private static short[] slotTarget = new short[200];
	private static int[] cellLifetime;
	private static byte[] blockFlagA = new byte[200];
	private static byte[] blockFlagB = new byte[200];
	private static byte[] blockFlagC = new byte[200];
	private static byte[] blockFlagD = new byte[200];
	private static byte[] blockFlagE = new byte[200];

	private static int liveUnits;
	private static int buildingCount;
	private static int focusUnit = -1;
	private static int infoMode = 0;
	private static int clickCount = 0;

	private static int cursorCol2;
	private static int cursorRow2;

	static int difficulty2;
	private static int[] pathCodes;
	private static int[] longPathOffsets;
	private static int[] cellSearchOrder;
	private static int[] dirDeltas;
	private static int[] markers;
	private static int sortedCount;
	static int bonusIndex;
	private static int[] lineSizes2;

	/**
	 * Count the walkable cells (flag 0x40) along the border of the footprint
	 * of [cell], and how many of them also carry flag 0x1000000; store both
	 * counts and switch the mode depending on whether any of the latter exist.
	 */
	private static void countAdjacent(int cell)
	{
		int origin = angles[cell];
		int type = unitType[cell];
		int width = unitStats[type * 20 + 1];
		int height = unitStats[type * 20 + 2];
		int occupied = 0;
		int hard = 0;
		int f;
		int topPos = origin - mapWidth;
		int bottomPos = origin + height * mapWidth;

		for (int col = 0; col < width; col++) {
			if (((f = tileFlags[topPos++]) & 0x40) != 0) {
				occupied++;
				if ((f & 0x1000000) != 0) {
					hard++;
				}
			}

			if (((f = tileFlags[bottomPos++]) & 0x40) != 0) {
				occupied++;
				if ((f & 0x1000000) != 0) {
					hard++;
				}
			}
		}

		int leftPos = origin - 1;
		int rightPos = origin + width;

		for (int row = 0; row < height; row++) {
			if (((f = tileFlags[leftPos]) & 0x40) != 0) {
				occupied++;
				if ((f & 0x1000000) != 0) {
					hard++;
				}
			}

			if (((f = tileFlags[rightPos]) & 0x40) != 0) {
				occupied++;
				if ((f & 0x1000000) != 0) {
					hard++;
				}
			}

			leftPos += mapWidth;
			rightPos += mapWidth;
		}

		alphaTable[cell] = (byte) occupied;
		slotState[cell] = (byte) hard;
		setSlotMode(cell, hard == 0 ? 1 : 2);
	}

	// Types 0-5 take their frame from pathCodes, the others from longPathOffsets
	private static void setSpriteFrame(int unit, int frame)
	{
		int type;

		if ((type = cellTypes[unit]) <= 5) {
			int index = frame << 1;
			int x = pathCodes[index] + type * 80;
			int y = pathCodes[index + 1] + type * 80;
			blockMark[unit] = (short) x;
			blockHeat[unit] = (short) y;
			blockShape[unit] = (short) x;
		} else {
			type -= 6;
			int index = (type * 5 << 1) + (frame << 1);
			int x = longPathOffsets[index];
			int y = longPathOffsets[index + 1];
			blockMark[unit] = (short) x;
			blockHeat[unit] = (short) y;
			blockShape[unit] = (short) x;
		}
	}

	/**
	 * Spawn a map unit: wraps the type back into the base unit range, seeds
	 * its stats with random values, places it at the given cell and registers
	 * it in the sorted unit list.
	 */
	private static int spawnUnit(int col, int row, int type, int initFrame)
	{
		for (int index = 0; index < 200; index++) {
			if (cellTypes[index] == -1) {
				type %= 6;
				clearBlock(index);

				cellTypes[index] = (byte) type;
				blockFlagE[index] = (byte) Engine.randomBetween(25, 30);
				blockFlagA[index] = (byte) Engine.randomBetween(20, 30);
				blockFlagB[index] = (byte) Engine.randomBetween(20, 30);
				blockFlagC[index] = (byte) Engine.randomBetween(20, 30);
				blockFlagD[index] = (byte) Engine.randomBetween(20, 30);
				cellLifetime[index] = Engine.randomBetween(120, 240);

				blockLocked[index] = 100;
				blockRow[index] = col * 24 + 12 << 8;
				blockCol[index] = row * 24 + 12 << 8;

				setSpriteFrame(index, 0);
				insertSorted(index);
				liveUnits++;

				return index;
			}
		}

		return -1;
	}

	/**
	 * Destroy a map unit: release its queue/particle slot, take it out of the
	 * unit counts, clear its box and drop it from the sorted unit list.
	 */
	private static void removeUnit(int unit)
	{
		byte type;

		if ((type = cellTypes[unit]) != -1) {
			if (type <= 5) {
				releaseTarget(unit);
				liveUnits--;
			} else {
				buildingCount--;
			}

			clearBlock(unit);
			removeFromSorted(unit);
		}
	}

	/**
	 * Put a unit back at the cursor position, with a new random wait time
	 * before it acts again.
	 */
	private static void respawnAtCursor(int unit)
	{
		blockLocked[unit] = 100;
		blockRow[unit] = cursorCol2 * 24 + 12 << 8;
		blockCol[unit] = cursorRow2 * 24 + 12 << 8;
		blockWeight[unit] = (short) (5 + (Engine.randomValue & 7));
	}

	/**
	 * Release the slot a unit holds on another unit's queue: drop it from the
	 * holder count and particle list and sever the link, then place the unit
	 * on a free cell beside the holder and start it moving.
	 */
	private static void releaseTarget(int unit)
	{
		short target;

		if ((target = slotTarget[unit]) != -1) {
			int rnd = nextRandom();

			slotTarget[unit] = -1;
			flags[target]--;

			for (int k = 0, idx = target << 3; k < 8; k++, idx++) {
				if (particleData[idx] == unit) {
					particleData[idx] = -1;
				}
			}

			int base = unitType[target] * 20;
			int tileCol = angles[target] % mapWidth + unitStats[base + 3];
			int tileRow = angles[target] / mapWidth + unitStats[base + 4];

			if ((tileFlags[tileCol + tileRow * mapWidth] & 0x1000000) == 0) {
				// Pick a random cell on the footprint's border, preferring flagged ones
				int found = -1;

				int left = (angles[target] % mapWidth) - 1;
				int top = (angles[target] / mapWidth) - 1;
				int w = unitStats[base + 1];
				int h = unitStats[base + 2];
				int pick;
				int[] tiles = tileFlags;
				byte slots = slotState[target];

				if (slots > 0) {
					pick = rnd % slots;

					for (int j = 0, probeA = left + top * mapWidth, probeB = probeA + (h + 1)
							* mapWidth; j < w + 2; j++, probeA++, probeB++) {
						if ((tiles[probeA] & 0x1000000) != 0) {
							if (pick-- == 0) {
								found = probeA;
								break;
							}
						}

						if ((tiles[probeB] & 0x1000000) != 0) {
							if (pick-- == 0) {
								found = probeB;
								break;
							}
						}
					}

					for (int probeC = left + (top + 1) * mapWidth, probeD = probeC + w + 1, m = 0; m < h; m++, probeC += mapWidth, probeD += mapWidth) {
						if ((tiles[probeC] & 0x1000000) != 0) {
							if (pick-- == 0) {
								found = probeC;
								break;
							}
						}

						if ((tiles[probeD] & 0x1000000) != 0) {
							if (pick-- == 0) {
								found = probeD;
								break;
							}
						}
					}
				}

				byte alpha = alphaTable[target];

				if (found == -1 && alpha > 0) {
					pick = rnd % alpha;

					for (int j = 0, probeA = left + top * mapWidth, probeB = probeA + (h + 1) * mapWidth; j < w + 2; j++, probeA++, probeB++) {
						if ((tiles[probeA] & 0x40) != 0) {
							if (pick-- == 0) {
								found = probeA;
								break;
							}
						}

						if ((tiles[probeB] & 0x40) != 0) {
							if (pick-- == 0) {
								found = probeB;
								break;
							}
						}
					}

					for (int probeC = left + (top + 1) * mapWidth, probeD = probeC + w + 1, m = 0; m < h; m++, probeC += mapWidth, probeD += mapWidth) {
						if ((tiles[probeC] & 0x40) != 0) {
							if (pick-- == 0) {
								found = probeC;
								break;
							}
						}

						if ((tiles[probeD] & 0x40) != 0) {
							if (pick-- == 0) {
								found = probeD;
								break;
							}
						}
					}
				}

				if (found == -1) {
					respawnAtCursor(unit);
					return;
				} else {
					tileCol = found % mapWidth;
					tileRow = found / mapWidth;
				}
			}

			blockRow[unit] = tileCol * 24 + 12 << 8;
			blockCol[unit] = tileRow * 24 + 12 << 8;

			startMove(unit, rnd & 3);
		}
	}

	/**
	 * Roll whether [unit] may use [other]: the chance comes from the unit's
	 * value for the category of [other] and the level of [other]. On success
	 * the unit takes a free place there. Returns the place index, -2 when no
	 * place was free, or -1 when the roll failed or [other] can't take it.
	 */
	private static int tryAttack(int unit, int other)
	{
		int base = unitType[other] * 20;
		byte[] flagArray;

		switch (unitStats[base + 10]) {
		case 0:
			flagArray = blockFlagA;
			break;
		case 1:
			flagArray = blockFlagB;
			break;
		case 2:
			flagArray = blockFlagC;
			break;
		default:
			return -1;
		}

		int scaled = (unitStats[base + 11]) * levelBonus[unitLevel[other]] / 100;
		byte selfFlag = flagArray[unit];
		byte otherFlag = blockFlagE[unit];

		int chance = (100 - selfFlag) + (scaled - otherFlag);
		if (chance < 3) {
			chance = 3;
		}
		if (chance > 95) {
			chance = 95;
		}

		int rnd;

		if ((rnd = nextRandom()) % 100 < chance) {
			int holder = other, self = unit, slot = -1;

			if (unitState[holder] == 2) {
				int base2 = unitType[holder] * 20;

				if (flags[holder] < unitStats[base2 + 12]) {
					flags[holder]++;
					slotTarget[self] = (short) holder;
					slot = -2;

					// Take a random one of the free places
					int count = unitStats[base2 + 13];
					int slotBase = holder << 3;
					int freeCount = 0;

					for (int k = 0; k < count; k++) {
						if (particleData[slotBase + k] == -1) {
							freeCount++;
						}
					}

					if (freeCount > 0) {
						int pick = Engine.randomValue % freeCount;

						for (int m = 0; m < count; m++) {
							if (particleData[slotBase] == -1) {
								if (pick-- == 0) {
									slot = m;
									particleData[slotBase] = (short) self;
									break;
								}
							}

							slotBase++;
						}
					}
				}
			}

			if (slot != -1) {
				GameMenu.addStat(
						unitStats[base + 14] * levelBonus[unitLevel[other]] / 100,
						1);

				int newFlag;
				if ((newFlag = selfFlag + (20 + rnd % 5)) > 100) {
					newFlag = 100;
				}

				flagArray[unit] = (byte) newFlag;

				int diff = (scaled - otherFlag) / 5;

				if (scaled < otherFlag) {
					diff -= rnd % 2;
				} else if (scaled > otherFlag) {
					diff += rnd % 2;
				}

				int newTrait;
				if ((newTrait = otherFlag + diff) < 0) {
					newTrait = 0;
				} else if (newTrait > 100) {
					newTrait = 100;
				}

				blockFlagE[unit] = (byte) newTrait;
			}

			return slot;
		} else {
			return -1;
		}
	}

	/**
	 * Look for an occupied cell next to the unit around direction [dir] and
	 * try to use what stands there. Returns 1 when the unit starts an action,
	 * else 0.
	 */
	private static int performAbility(int unit, int dir)
	{
		byte occupant;
		int rnd = nextRandom();

		// Probe up to three neighbour cells, starting at a random entry for this direction
		int cellIdx = blockRow[unit] / 6144 + blockCol[unit] / 6144 * mapWidth;
		int probe = dir * 5 + rnd % 3;

		if ((occupant = cellOccupant[cellIdx + dayTicks[cellSearchOrder[probe++]]]) == -1
				&& (occupant = cellOccupant[cellIdx + dayTicks[cellSearchOrder[probe++]]]) == -1) {
			occupant = cellOccupant[cellIdx + dayTicks[cellSearchOrder[probe]]];
		}

		if (occupant != -1) {
			int res;
			byte occType;

			switch (occType = unitType[occupant]) {
			case 0:
			case 1:
				break;
			case 9:
				if ((res = tryAttack(unit, occupant)) != -1) {
					if (res >= 0) {
						blockLocked[unit] = 10;
						blockWeight[unit] = (short) (60 + (rnd & 7));
						setSpriteFrame(unit, 17);
					}

					return 1;
				}
				break;
			case 10:
				if ((res = tryAttack(unit, occupant)) != -1) {
					if (res >= 0) {
						blockLocked[unit] = 9;
						blockWeight[unit] = (short) (rnd & 7);
						setSpriteFrame(unit, 16);
					}

					return 1;
				}
				break;
			case 15:
				if ((res = tryAttack(unit, occupant)) != -1 && res >= 0) {
					blockLocked[unit] = 8;
					blockWeight[unit] = (short) (60 + (Engine.randomValue & 15));

					if (res == 0 || res == 1) {
						setSpriteFrame(unit, 14);
					} else {
						setSpriteFrame(unit, 15);
					}

					return 1;
				}
				break;
			case 16:
				if ((res = tryAttack(unit, occupant)) != -1 && res >= 0) {
					blockLocked[unit] = 7;
					blockWeight[unit] = (short) (60 + (Engine.randomValue & 15));
					setSpriteFrame(unit, res + 10);

					return 1;
				}
				break;
			case 19:
				if ((res = tryAttack(unit, occupant)) != -1) {
					if (res >= 0) {
						if (res == 0) {
							setSpriteFrame(unit, 23);
						} else {
							setSpriteFrame(unit, 22);
						}
					}

					blockLocked[unit] = 13;
					blockWeight[unit] = (short) (60 + (Engine.randomValue & 15));

					blockFlagC[unit] += 5;
					if (blockFlagC[unit] > 100) {
						blockFlagC[unit] = 100;
					}

					return 1;
				}
				break;
			case 20:
			case 22:
				if ((res = tryAttack(unit, occupant)) != -1 && res >= 0) {
					blockLocked[unit] = 6;
					blockWeight[unit] = (short) (60 + (Engine.randomValue & 15));
					setSpriteFrame(unit, 6 + res / 2);

					return 1;
				}
				break;
			case 21:
				if ((res = tryAttack(unit, occupant)) != -1) {
					blockFlagC[unit] += 5;
					if (blockFlagC[unit] > 100) {
						blockFlagC[unit] = 100;
					}

					blockLocked[unit] = 99;
					blockWeight[unit] = (short) (60 + (rnd & 7));

					return 1;
				}
				break;
			case 28:
				if (particleData[occupant] == -1) {
					GameMenu.addStat(
							unitStats[occType * 20 + 14], 1);

					blockLocked[unit] = 5;
					blockWeight[unit] = (short) (10 + (Engine.randomValue & 15));
					slotTarget[unit] = (short) occupant;
					setSpriteFrame(unit, 5);

					particleData[occupant] = (short) unit;
					blockFlagC[unit] += 5;
					if (blockFlagC[unit] > 100) {
						blockFlagC[unit] = 100;
					}

					return 1;
				}
				break;
			default:
				if ((res = tryAttack(unit, occupant)) != -1) {
					blockLocked[unit] = 99;
					blockWeight[unit] = (short) (60 + (rnd & 7));
					return 1;
				}
				break;
			}
		}

		return 0;
	}

	/**
	 * Start a unit's step toward direction [dir]: it keeps [dir] if that cell
	 * is walkable, sometimes (or when blocked) turns to a side instead, and
	 * turns back only as a last resort. The destination is converted to
	 * pixels, a movement speed picked, and the per-tick step deltas stored in
	 * the unit's movement fields. Falls back to the idle frame with a random
	 * wait when no direction is open.
	 */
	private static void startMove(int unit, int dir)
	{
		int best, rnd, tileX = blockRow[unit] / 6144, tileY = blockCol[unit] / 6144, cell = tileX
				+ tileY * mapWidth;
		best = -1;

		rnd = nextRandom();

		if ((tileFlags[cell + dayTicks[dir]] & 0x40) == 0x40) {
			best = dir;
		}

		if (best == -1 || rnd < 16383) {
			int nextDir = dir + (((rnd & 1) == 0) ? 3 : 1) & 3;

			if ((tileFlags[cell + dayTicks[nextDir]] & 0x40) == 0x40) {
				best = nextDir;
			} else {
				int altDir = nextDir + 2 & 3;
				if ((tileFlags[cell + dayTicks[altDir]] & 0x40) == 0x40) {
					best = altDir;
				}
			}
		}

		if (best == -1) {
			best = dir + 2 & 3;

			if ((tileFlags[cell + dayTicks[best]] & 0x40) != 0x40) {
				best = -1;
			}
		}

		if (best != -1) {
			int nx, ny, px, py, cx, cy, dxp, dyp, speed, stepX, stepY;
			nx = (tileX + DIRS[(best << 1)]) * 24 + 12;
			ny = (tileY + DIRS[(best << 1) + 1]) * 24 + 12;

			cx = nx + dirDeltas[(best << 1)];
			cy = ny + dirDeltas[(best << 1) + 1];

			px = cx << 8;
			py = cy << 8;
			dxp = px - blockRow[unit];
			dyp = py - blockCol[unit];
			speed = randomBetween(8, 12);

			// Set the walking speed
			if (cellTypes[unit] >= 6) {
				speed = 12;
			} else if ((tileFlags[cell] & 3) != 0) {
				if (--blockFlagD[unit] < 0) {
					blockFlagD[unit] = 0;
				}
			}

			stepX = dxp / speed;
			stepY = dyp / speed;
			blockLink[unit] = stepX;
			blockGroup[unit] = stepY;
			blockWeight[unit] = (short) speed;
			blockLocked[unit] = (byte) (best + 1);
			setSpriteFrame(unit, best + 1);
		} else { // idle wait
			blockLink[unit] = 0;
			blockGroup[unit] = 0;
			blockWeight[unit] = (short) Engine.randomBetween(10, 12);
			blockLocked[unit] = 102;
			setSpriteFrame(unit, 0);
		}
	}

	/**
	 * One bubble-sort pass over the draw-order list by each entry's y
	 * position; entries below 200 are units, the others unitY indices + 200.
	 */
	private static void sortSlotsByY()
	{
		for (int k = 0; k < 299; k++) {
			int idxA = markers[k];
			int idxB = markers[k + 1];

			if (idxA == -1 || idxB == -1) {
				break;
			}

			int keyA, keyB;
			if (idxA < 200) {
				keyA = blockCol[idxA];
			} else {
				keyA = unitY[idxA - 200] << 8;
			}

			if (idxB < 200) {
				keyB = blockCol[idxB];
			} else {
				keyB = unitY[idxB - 200] << 8;
			}

			if (keyA > keyB) {
				markers[k] = idxB;
				markers[k + 1] = idxA;
			}
		}
	}

	/**
	 * Append a marker to the end of the sorted list, then bubble it into place
	 * by its row and grow the list count.
	 */
	private static void insertSorted(int unit)
	{
		markers[sortedCount++] = unit;
		int cur, prev;

		for (int j = sortedCount - 1; j > 0; j--) {
			cur = markers[j];
			prev = markers[j - 1];

			if (cur == -1 || prev == -1) {
				break;
			}

			if ((cur < 200 ? blockCol[cur] : unitY[cur - 200] << 8) < (prev < 200 ? blockCol[prev]
					: unitY[prev - 200] << 8)) {
				markers[j] = prev;
				markers[j - 1] = cur;
			}
		}
	}

	/**
	 * Remove a marker from the list and shift the rest down to keep order.
	 */
	private static void removeFromSorted(int unit)
	{
		int idx;

		for (idx = 0; idx < sortedCount; idx++) {
			if (markers[idx] == unit) {
				break;
			}
		}

		if (idx < sortedCount) {
			while (idx < sortedCount - 1) {
				markers[idx] = markers[idx + 1];
				idx++;
			}

			markers[idx] = -1;
			sortedCount--;
		}
	}

	static void drawSlotPanel(int x, int y, int w, int h, int icon, int badge, int flags)
	{
		int innerW = w - 4;
		int innerH = h - 4;
		int left = x + 2;
		int top = y + 2;
		int width, tile;

		Engine.resetClip();

		// Draw the panel background
		if ((tile = 72 + (innerH - 1) / 80) > 75) {
			tile = 75;
			Engine.fillRect(left, top, innerW, innerH, 1871344);
		}

		for (width = innerW; width > 8; width -= 8) {
			Engine.drawImageRegion(tile, left, top, 0, 0, width, innerH);
			left += 8;
		}

		if (width > 0) {
			Engine.drawImageRegion(tile, left, top, 0, 0, width, innerH);
		}

		if (icon != -1) {
			GameMenu
					.drawShadedPanel(x + 2, top, w - 4, 25, 20, 145, 255);
		}

		Engine.drawBorder(x, y, w, h, 16, 0);

		x += 2;
		y = top;
		w -= 4;

		if (icon != -1) {
			int textW = w - 6;

			// Bit 0 adds the left and right arrows beside the title
			if ((flags & 1) != 0) {
				int slotW = Engine.imageWidth(2);
				int cy = y + 2 + 12, lx, rx;

				Engine.drawImage(2, lx = x + 4 - Engine.arrowOffset, cy, 6);
				Engine.addTouchArea(lx + slotW / 2 - 20, cy - 20, 40, 40, 4);

				Engine.drawImage(1, rx = x + w - 4 + Engine.arrowOffset, cy, 10);
				Engine.addTouchArea(rx - slotW / 2 - 20, cy - 20, 40, 40, 5);

				textW = w - 2 * (slotW + 6);
			}

			Engine.drawTextBox(Engine.mainFont, Engine.altFont, x
					+ (w - textW) / 2, y + 12, textW, icon, null, 4, 533);
		}

		if (badge != -1) {
			y += 25;
			Engine.mainFont.drawCharCode(badge, x + w / 2, y + 12, 3);
		}
	}

	/**
	 * Draw a message panel. The panel grows from a small token to its full
	 * size over its first few frames, then the wrapped message is centred
	 * inside it line by line.
	 */
	static void showMessage(BitmapFont font, String text, int x, int y)
	{
		int lines;
		int h;

		if ((h = (lines = Engine.wrapText(text, font, 154, null,
				lineSizes2)) * 17 + 16) < 60) {
			h = 60;
		}

		if (++bonusIndex < 3) { // Is it the animation frames?
			int w = 24 + (146 * bonusIndex) / 3;
			int hh = 24 + ((h - 24) * bonusIndex) / 3;

			drawSlotPanel(Engine.screenCenterX - w / 2, panelTop(hh), w,
					hh, -1, -1, 0);
		} else {
			int top = panelTop(h);

			drawSlotPanel(Engine.screenCenterX - 85, top, 170, h, -1, -1, 0);
			y = top + (h - (lines - 1) * 17) / 2;

			for (int k = 0; k < lines; k++) {
				font.drawAlignedRange(text, Engine.screenCenterX, y, lineSizes2[k << 1],
						lineSizes2[(k << 1) + 1], 3);

				y += 17;
			}
		}
	}

	/**
	 * Draw the string resource [stringId] followed by [suffix] at the given
	 * position.
	 */
	private static void drawLabel(int x, int y, int stringId, int color, String suffix)
	{
		String label = new StringBuffer()
				.append(ResourceLoader.getString(stringId)).append(suffix)
				.toString();
		Engine.drawTextBox(Engine.mainFont, null, x, y, 108, stringId, label,
				color, 4);
	}

	// Top of a panel of the given height, centred vertically below a 24-pixel margin when it fits
	private static int panelTop(int panelHeight)
	{
		return Engine.screenHeight >= panelHeight + 24 + 24
				? 24 + (Engine.screenHeight - panelHeight - 24 - 24) / 2
				: (Engine.screenHeight - panelHeight - 24) / 2;
	}

	/**
	 * Move the selection from unit [unit] by [step] (-1 for previous, 1 for
	 * next) until a live unit is found, then scroll the viewport onto it and
	 * refresh the actions allowed for it.
	 */
	private static void selectNext(int unit, int step)
	{
		if (step != 0) {
			for (int attempt = 0; attempt < 100; attempt++) {
				if ((unit += step) < 0) {
					unit = 99;
				} else if (unit >= 100) {
					unit = 0;
				}

				if (unitType[unit] != -1) {
					break;
				}
			}

			int chosen = unit;

			if (unitType[chosen] != -1) {
				moveFocusTo(angles[chosen] % mapWidth, angles[chosen]
						/ mapWidth);
			}

			setViewOrigin(getSlotCenterX(unit) - viewWidth / 2,
					getSlotCenterY(unit) - viewHeight / 2);
		}

		focusUnit = unit;
		infoMode = 0;
		clickCount = 0;

		if (checkActionAllowed(unit, 1) != 0) {
			infoMode = 1;
			clickCount++;
		}

		if (checkActionAllowed(unit, 2) != 0) {
			infoMode = 2;
			clickCount++;
		}
	}

}
