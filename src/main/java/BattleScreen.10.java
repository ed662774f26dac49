final class BattleScreen extends Engine {
	// ===== Map / viewport =====
	static int mapWidth;
	private static int height;
	static int viewX, viewY;
	private static int cameraX, cameraY;
	private static int viewWidth, viewHeight;
	private static int[] directionOffsets = {0, -1, 1, 0, 0, 1, -1, 0};
	private static int[] quadBuffer = new int[4];
	private static boolean toggleFlag = false;
	private static int multiplier = 1;

	// ===== Tile state =====
	private static int[] tileFlags = null;
	private static byte[] cellState2;
	private static byte[] unitType = new byte[100];
	private static byte[] unitState = new byte[100];
	private static byte[] unitLevel = new byte[100];
	private static byte[] cellTypes = new byte[200];

	// ===== Level lifecycle =====
	private static int phase;
	private static int liveUnits;
	private static int levelIndex;

	// ===== Player / camera / cursor =====
	private static int currency;
	private static int currentMapId;
	private static int buildMode = 0;
	private static int cursorCol2, cursorRow2;
	private static int bonusA, bonusB, bonusC, bonusD;
	static int difficulty2;

	// ===== Build list / selection =====
	private static int selectedAction;

	// ===== Buildings =====
	private static byte[] buildingFlags = new byte[34];

	// ===== Timers / counters =====
	private static int[] cooldowns;
	private static int cooldown;
	private static int countdownStart, countdownEnabled;
	private static int elapsed = 0;

	private static int bonusLimit;
	private static int fillPhase;

	// ===== Recent entries (newest first) =====
	private static int[] gridA, gridB;
	private static int itemCount;

	// ===== Script interpreter =====
	private static int[] opcodeLengths;

	private static int flagBits;
	private static int[] currentTable;
	private static int[] pendingJumps;
	private static boolean executing;

	// Advances each of the four script threads: conditions (< 15) gate the following
	// actions (< 45); 50, 51 and 52 control where the thread continues next time.
	private static void runScript() {
		if (currentTable == null) return;
		for (int i = 0; i < 4; i++) {
			if (pendingJumps[i] == -1) continue;
			int pc = pendingJumps[i];
			int[] table = currentTable;
			int skipping = pc + 1;
			int passed = 1;
			executing = false;
			for (int done = 0;;) {
				if (skipping >= table.length) {
					skipping = -1;
					break;
				}
				int opcode = table[skipping];
				if (opcode < 15) {
					if (done == 1) { done = 0; passed = 1; }
					int pass = 0;
					int a0 = skipping;
					int[] table2 = currentTable;
					switch (table2[a0++]) {
					case 0:  pass = GameMenu.totalScore >= table2[a0] ? 1 : 0; break;
					case 1:  pass = liveUnits >= table2[a0] ? 1 : 0; break;
					case 2:  pass = currency >= table2[a0] ? 1 : 0; break;
					case 3:  pass = GameMenu.popupId == -1 ? 1 : 0; break;
					case 4:  pass = cooldowns[2 + table2[a0]] >= table2[a0 + 1] ? 1 : 0; break;
					case 5:  pass = cooldowns[2 + table2[a0]] <= table2[a0 + 1] ? 1 : 0; break;
					case 6:  pass = cooldowns[36 + table2[a0]] >= table2[a0 + 1] ? 1 : 0; break;
					case 7:  pass = (flagBits & table2[a0]) != 0 ? 1 : 0; break;
					case 8:  pass = phase == table2[a0] ? 1 : 0; break;
					case 9:  pass = elapsed <= table2[a0] ? 1 : 0; break;
					case 10: {
						int remaining = table2[a0];
						int minLevel = table2[a0 + 1];
						for (int u = 0; u < 100; u++) {
							if (unitType[u] != -1 && unitLevel[u] >= minLevel) remaining--;
						}
						pass = remaining <= 0 ? 1 : 0;
						break;
					}
					case 11: pass = cooldowns[0] >= table2[a0] ? 1 : 0; break;
					case 12: {
						int type = table2[a0];
						int remaining = table2[a0 + 1];
						for (int b = 0; b < 34; b++) {
							if (unitStats[b * 20 + 10] == type) remaining -= cooldowns[b + 2];
						}
						pass = remaining <= 0 ? 1 : 0;
						break;
					}
					case 13: {
						int c = table2[a0];
						pass = c == 0 ? (cooldown <= 0 ? 1 : 0) : (cooldown > 0 ? 1 : 0);
						break;
					}
					case 14: {
						int c = table2[a0];
						pass = c == 0 ? (GameMenu.shotsFired == table2[a0 + 1] ? 1 : 0)
								: (difficulty2 == table2[a0 + 1] ? 1 : 0);
						break;
					}
					default: break;
					}
					if (pass == 0) passed = 0;
					skipping += opcodeLengths[opcode];
				} else if (opcode < 45) {
					if (passed == 1) {
						executing = true;
						int a0 = skipping;
						int[] table2 = currentTable;
						switch (table2[a0++]) {
						case 21: GameMenu.queuePopupAt(table2[a0], table2[a0 + 1]); break;
						case 22: setViewOrigin(table2[a0], table2[a0 + 1]); break;
						case 23: GameMenu.totalScore += table2[a0]; break;
						case 24: {
							int mapId = table2[a0];
							buildMode = 1;
							currentMapId = mapId;
							byte w = ResourceLoader.readByte(mapId, 0);
							byte h = ResourceLoader.readByte(mapId, 1);
							setSize(w, h);
							ResourceLoader.readBytes(mapId, cellState2, 0, 2, w * h);
							int off = 2 + w * h;
							int actionCount = ResourceLoader.readInt2(mapId, off);
							off += 4;
							selectedAction = 0;
							for (int i2 = 0; i2 < actionCount; i2++) {
								revealCell(ResourceLoader.readByte(mapId, off++),
										ResourceLoader.readByte(mapId, off++));
							}
							int t = 0;
							for (int y = 0; y < height; y++) {
								for (int x = 0; x < mapWidth; x++) {
									int tileType = cellState2[t] & 0xFF;
									tileFlags[t] = tileWidths[tileType];
									if (x == 0 || x == mapWidth - 1 || y == 0 || y == height - 1) {
										tileFlags[t] |= 16;
									}
									t++;
								}
							}
							for (int y = 0; y < height; y++) {
								for (int x = 0; x < mapWidth; x++) updateTileEdges(x, y);
							}
							GameMenu.totalScore = ResourceLoader.readInt2(mapId, off); off += 4;
							currency = ResourceLoader.readInt2(mapId, off) << 8; off += 4;
							int extraSpawn = ResourceLoader.readInt2(mapId, off); off += 4;
							// two header values that are read but not used
							ResourceLoader.readInt2(mapId, off); off += 4;
							ResourceLoader.readInt2(mapId, off); off += 4;
							byte flagCount = ResourceLoader.readByte(mapId, off++);
							for (int i2 = 0; i2 < flagCount; i2++) {
								byte f = ResourceLoader.readByte(mapId, off++);
								byte fx = ResourceLoader.readByte(mapId, off++);
								byte fy = ResourceLoader.readByte(mapId, off++);
								clearBlock(f);
								placeUnit(fx, fy, -1);
								if (f == 0) {
									cursorCol2 = fx + 2;
									cursorRow2 = fy + 4;
									revealCell(cursorCol2, cursorRow2);
									revealCell(cursorCol2 + 1, cursorRow2);
									int idx = cursorCol2 + cursorRow2 * mapWidth;
									tileFlags[idx] &= ~512;
									tileFlags[idx + 1] &= ~512;
								}
							}
							fillPhase = 0;
							while (fillStep() != 0);
							for (int u = 0; u < 100; u++) {
								if (unitType[u] != -1) countAdjacent(u);
							}
							int[] cd = cooldowns;
							for (int ci = 0; ci < 71; ci++) cd[ci] = 0;
							cd[72]++;
							for (int u = 0; u < 100; u++) {
								int ut = unitType[u];
								if (ut == -1) continue;
								int us = unitState[u];
								if (us == 2) { cd[0]++; cd[ut + 2]++; cd[ut + 36]++; }
								else if (us == 7 || us == 3 || us == 6 || us == 4) cd[ut + 2]++;
								else if (us == 1) { cd[1]++; cd[ut + 2]++; }
							}
							buildMode = 0;
							for (int i2 = 0; i2 < extraSpawn; i2++) {
								spawnUnit(cursorCol2, cursorRow2, Engine.randomBetween(0, 6), 1);
							}
							focusCell(cursorCol2, cursorRow2);
							setViewOrigin(cursorCol2 * 24 - viewWidth / 2, cursorRow2 * 24 - viewHeight / 2);
							viewX = cameraX;
							viewY = cameraY;
							GameMenu.shotsFired = 600;
							break;
						}
						case 25:
							if (table2[a0] == -1) {
								for (int i2 = 0; i2 < 34; i2++) buildingFlags[i2] |= 4;
							} else {
								buildingFlags[table2[a0]] |= 4;
							}
							break;
						case 26:
							if (table2[a0] == -1) {
								for (int i2 = 0; i2 < 34; i2++) buildingFlags[i2] &= ~4;
							} else {
								buildingFlags[table2[a0]] &= ~4;
							}
							break;
						case 27: GameMenu.totalScore = table2[a0]; break;
						case 28:
							for (int i2 = 0; i2 < table2[a0]; i2++) {
								spawnUnit(cursorCol2, cursorRow2, Engine.randomBetween(0, 6), 1);
							}
							break;
						case 29: flagBits |= table2[a0]; break;
						case 30: {
							int v = table2[a0];
							for (int i2 = 9; i2 > 0; i2--) {
								gridA[i2] = gridA[i2 - 1];
								gridB[i2] = gridB[i2 - 1];
							}
							gridA[0] = v;
							gridB[0] = 0;
							if (itemCount < 10) itemCount++;
							break;
						}
						case 31: resetMenu(); break;
						case 32: handleCommand(table2[a0]); break;
						case 33: setPendingAction(table2[a0]); break;
						case 34: clearBlock(table2[a0]);
							placeUnit(table2[a0 + 1], table2[a0 + 2], 3);
							break;
						case 35:
							if (levelIndex < 100) {
								if (levelIndex >= GameMenu.unlockedLevels)
									GameMenu.unlockedLevels = levelIndex + 1;
								if (levelIndex >= 8) GameMenu.soundEnabled = 1;
								GameMenu.saveOptions();
							}
							break;
						case 38: {
							int[] arr = new int[100];
							int cnt = 0;
							for (int i2 = 0; i2 < mapWidth * height; i2++) {
								if ((tileFlags[i2] & 64) != 0 && cnt < 100) arr[cnt++] = i2;
							}
							int kills = cnt * table2[a0] / 100;
							while (kills > 0) {
								int idx = nextRandom() % cnt;
								removeUnit(arr[idx]);
								kills--;
								cnt--;
								arr[idx] = arr[cnt];
							}
							break;
						}
						case 39:
							if (table2[a0] == -1) {
								countdownEnabled = 0;
							} else {
								cooldown = table2[a0] * 60;
								countdownStart = cooldown;
								countdownEnabled = 1;
							}
							break;
						case 40: executing = false; break;
						case 41: bonusLimit = table2[a0]; break;
						case 42:
							bonusA = table2[a0++]; bonusB = table2[a0++];
							bonusC = table2[a0++]; bonusD = table2[a0];
							break;
						case 43: flagBits &= ~table2[a0]; break;
						case 44:
							for (int i2 = 0; i2 < 200; i2++) {
								if (cellTypes[i2] == 6 || cellTypes[i2] == 7) removeUnit2(i2);
							}
							break;
						default: break;
						}
						done = 1;
					} else {
						done = 1;
					}
					skipping += opcodeLengths[opcode];
				} else if (opcode == 50) {
					if (!executing) skipping = pc;
					break;
				} else if (opcode == 51) {
					// start a new thread after this opcode; this one skips past the block
					boolean registered = false;
					for (int ri = 0; ri < 4; ri++) {
						if (pendingJumps[ri] == -1) {
							int dp = skipping + opcodeLengths[opcode];
							pendingJumps[ri] = dp;
							boolean foundEnd = false;
							while (!foundEnd) {
								if (table[dp] == 52) foundEnd = true;
								else dp += opcodeLengths[table[dp]];
							}
							if (table[dp + opcodeLengths[table[dp]]] != 51) {
								dp += opcodeLengths[table[dp]];
							}
							skipping = dp;
							registered = true;
							break;
						}
					}
					if (registered) break;
				} else if (opcode == 52) {
					skipping = !executing ? pc : -1;
					break;
				}
			}
			pendingJumps[i] = skipping;
		}
	}
}
