/*
 * Loads a level and then drives each frame of the game screen, working on the shared GameScreen
 * state. startLevel either restores a resumed session or loads all level data through a
 * ResourceLoader. It then centres the camera, builds the first draw order, refreshes the HUD,
 * starts the map music and runs any start action. Each update first advances sprite animations,
 * then rebuilds the depth-sorted list of visible sprites on some ticks, and finally ticks the
 * updater.
 */
import javax.microedition.lcdui.Canvas;

public final class GameScreenController
{
	GameThread canvas = null;
	GameScreen gameState = null;
	KeyState config = null;

	public GameScreenController(GameThread canvas, GameScreen gameState, KeyState config)
	{
		this.canvas = canvas;
		this.gameState = gameState;
		this.config = config;
	}

	public final int startLevel()
	{
		// The game is marked busy and the previous sound released before any loading starts;
		// loading stays true until the level is fully built.
		gameState.currentState = 200;
		gameState.sound.release();

		int i;

		int len;


		ResourceLoader loader = new ResourceLoader(gameState);

		gameState.loading = true;
		loader.loadTips();

		// A resumed session reuses data already in memory, so it only restores flags and reloads
		// images instead of running the full load sequence.
		if (gameState.resuming)
		{
			gameState.finishRegen();

			// restore the saved flag values
			len = gameState.imageBank.slots.length;
			for (i = 0; i < len; i++)
			{
				gameState.imageBank.slotLoaded[i] = gameState.savedLoaded[i];
			}

			// Only windows 7, 3 and 1 re-queue the resource ids of every sprite flagged as loaded
			// so their details are fetched again.
			if (gameState.currentWindow == 7 || gameState.currentWindow == 3 ||
				gameState.currentWindow == 1)
			{

				len = gameState.loadedFlags.length;
				for (i = 0; i < len; i++)
				{
					if (gameState.loadedFlags[i])
					{
						loader.addIdShort(gameState.sprites.resIds[i]);
					}
				}
				loader.loadAllOrzDetails();
			}


			loader.loadPicImages();

			// The saved snapshots are used once and dropped here, so a later resume must save them
			// again.
			gameState.savedLoaded = null;
			gameState.loadedFlags = null;

		}

		else // !gameState.resuming
		{
			// regenTick is called between the heavy loading steps, and finishRegen closes the
			// sequence once loading is done.
			gameState.setCountdown(100, 25);
            gameState.regenTick();

			gameState.resultScreen = new ResultScreen(gameState);
			gameState.messageBox = gameState.resultScreen;



			loader.clearNewFlags();


			loader.loadItemNames();
            gameState.regenTick();




			loader.loadProfessionNames();

			loader.loadItems();
			loader.loadMongen();
			loader.loadNpc();
			loader.loadFight();

			// Collections are forced between the large loads to free memory before the map and
			// images are allocated.
			System.gc();

			loader.loadEvents( -1);

            gameState.regenTick();



			loader.restoreOrLoadMap();
			gameState.regenTick();

			System.gc();

			loader.loadAllOrzDetails();

			System.gc();

			loader.loadPicImages();

			loader.visitedIds.removeAllElements();
			gameState.finishRegen();

			gameState.screenState = 401;

		}

		gameState.centerCamera();
		// Passing true builds the first draw order right away, so the first repaint has an ordered
		// sprite list.
		sortVisibleSprites(true);

		gameState.loading = false;

		gameState.hud.update();

		// Windows 2 and 3 get a second HUD update before the refresh.
		if (gameState.currentWindow == 2 || gameState.currentWindow == 3)
		{
			gameState.hud.update();
		}
		gameState.hud.refresh();

		((Canvas) canvas.canvas).repaint();
		((Canvas) canvas.canvas).serviceRepaints();
		gameState.songName = gameState.mapMusic;
		gameState.sound.play(gameState.mapMusic);

		if (gameState.hasStartAction)
		{
			gameState.startAction.execute();
		}


		// Every path returns 1.
		return 1;
	}


	public final void update()
	{
		updateSprites();
		// Sorting is skipped in screen states 402, 404 and 413, and otherwise happens only every
		// speed-th tick; with speed 3 it runs on ticks 0, 3, 6 and so on.
		if (!(gameState.screenState == 402 ||
			gameState.screenState == 404 ||
			gameState.screenState == 413 ||
			gameState.tickCount % gameState.speed != 0))
		{
			sortVisibleSprites(false);
		}





		gameState.updater.tick();


	}

	public void updateSprites()
	{
		int count = gameState.map.groups.length;
		short character = -1;
		int f = -1;
		short type = -1;
		// Masking the clock keeps the time non-negative as an int, so it can be compared with the
		// per-sprite timestamps stored in map.ids.
		int now = (int) (System.currentTimeMillis() & 0x7fffffffL);
		for (int i = 0; i < count; i++)
		{
			if (gameState.map.groups[i] < 0)
			{
				continue;
			}

			// kind 2 refers to a sprite directly, kind 3 to a character's current animation
			if (gameState.map.kind[i] == 2 || gameState.map.kind[i] == 3)
			{
				character = -1;
				type = -1;

				if (gameState.map.kind[i] == 2)
				{
					type = gameState.map.refs[i];
				}
				else if (gameState.map.kind[i] == 3)
				{
					character = gameState.map.refs[i];
					type = gameState.protos.speeds[character];
				}
				// A frame advances once its delay has passed; with sizes[type] = 100, ids[i] =
				// 5000 and now = 5120, 120 >= 100 moves to the next frame.
				if (now - gameState.map.ids[i] >= gameState.sprites.sizes[type])
				{
					if (gameState.map.tiles[i] >= gameState.sprites.frameCounts[type])
					{
						if (gameState.map.kind[i] == 3)
						{
							int pp;
							boolean iii = false;

							f = gameState.protos.speeds[character];
							// When the animation that just finished is one of the character's
							// listed animations, the character is switched to the standing
							// animation for its direction in map.sizes.
							if (f == gameState.protos.dirs[character]
								|| f == gameState.protos.health[character]
								||
								f == gameState.protos.anims[character]
								|| f == gameState.protos.scores[character]
								||
								f == gameState.protos.tags[character]
								|| f == gameState.protos.kinds[character]
								||
								f == gameState.protos.bases[character]
								|| f == gameState.protos.clans[character]
								)
							{
								iii = true;
							}

							if (iii)
							{
								pp = f;

								// choose the standing animation for the current direction
								switch (gameState.map.sizes[i])
								{
									case - 1:
									case 0:
									case 2:
										pp = gameState.protos.tags[character];
										break;

									case 4:
										pp = gameState.protos.bases[character];
										break;

									case 6:
										pp = gameState.protos.clans[character];
										break;

									case 8:
										pp = gameState.protos.kinds[character];
										break;

								}

								// Frame and cell attributes are reset and recomputed only when the
								// animation actually changes.
								if (pp != gameState.protos.speeds[character])
								{
									gameState.map.tiles[i] = 1;
									gameState.protos.speeds[character] = (short) pp;
									gameState.map.cellAttrs[i] = null;
									gameState.map.altCellAttrs[i] = null;
									gameState.map.computeAttrs(this.gameState, i);
									gameState.map.computeAltAttrs(this.gameState, i);
								}

							}

							gameState.protos.dirty[character] = false;
						}
						if (gameState.sprites.loopCounts[type] == -1)
						{
							gameState.map.state[i]++;
							gameState.map.tiles[i] = 1;
						}
					}
					else
					{
						gameState.map.tiles[i]++;
					}

					gameState.map.ids[i] = now;

					byte nnn = gameState.sprites.loopCounts[type];

					if (nnn == -1 || gameState.map.state[i] < nnn || !gameState.map.edges[i])
					{
						continue;
					}
					// The entry is dropped by setting its group to -1; stepping i back makes the
					// loop revisit this index, which the negative-group check then skips.
					gameState.map.groups[i] = -1;
					--i;
				}
			}
		}
	}



	public void sortVisibleSprites(boolean vp)
	{
		if (gameState.map == null)
		{
			return;
		}

		short start = gameState.map.count;

		int count = gameState.map.groups.length;

		// The view is widened by a margin of tileSize * speed on every side; with tileSize 16,
		// speed 2, cameraX 100 and viewWidth 240, left is 68 and right is 372.
		int m = gameState.tileSize * gameState.speed;

		int left = gameState.cameraX - m;
		int top = gameState.cameraY - m;
		int right = gameState.cameraX + gameState.viewWidth + m;
		int bottom = gameState.cameraY + gameState.viewHeight + m;

		short vis[] = new short[count - start];

		int last = 0;

		// make list of visible sprites
		for (short i = start; i < count; i++)
		{
			if (gameState.map.groups[i] < 0)
			{
				continue;
			}
			int bbb[] = gameState.map.getBounds(this.gameState, gameState.map.groups[i]);
			if (bbb == null)
			{
				continue;
			}

			// Sprites whose bounds fall wholly outside the widened view are left out of the draw
			// list.
			if ((bbb[2] < left) || (bbb[3] < top) || (bbb[0] > right) || (bbb[1] > bottom))
			{
				continue;
			}

			vis[last] = i;
			last++;
		}

		// sort it
		for (int i = 0; i < last; i++)
		{
			int j, k;
			short o1, o2;

			o1 = vis[i];

			if (o1 < 0)
			{
				continue;
			}

			int bb[] = gameState.map.getRect(this.gameState, o1);
			if ((bb == null) || (bb[0] == bb[2]) || (bb[1] == bb[3]))
			{
				continue;
			}

			for (j = i - 1; j >= 0; j--)
			{
				o2 = vis[j];

				if (o2 < 0)
				{
					continue;
				}

				int b2[] = gameState.map.getRect(this.gameState, o2);
				if ((b2 == null) || (b2[0] == b2[2]) || (b2[1] == b2[3]))
				{
					continue;
				}

				if ((bb[4] >= (b2[4] + b2[5]) && (((b2[4] == b2[5]) && (b2[5] == 0)) ||
					((b2[5] > 0) && ((bb[3] + bb[4]) > (b2[1] + b2[4] + b2[5]))))) ||
					(((bb[4] + bb[5]) > b2[4]) && (bb[3] >= b2[3])))
				{
					break;
				}

			}
			if (j != i - 1)
			{
				for (k = i; k > j + 1; k--)
				{
					vis[k] = vis[k - 1];
				}

			}

			vis[(int) (j + 1)] = o1;
		}

		// The array was sized for every candidate, so it is trimmed to the visible count before it
		// replaces chainIds.
		if (last < vis.length)
		{
			short trimmed[] = new short[last];
			System.arraycopy(vis, 0, trimmed, 0, last);
			vis = trimmed;
		}
		gameState.chainIds = null;
		gameState. chainIds = vis;
	}

	/**
	 * Returns -1 for null or unparsable text, so "-1" and bad input give the same result.
	 */
	public int parseIntSafe(String s)
	{
		int i = -1;

		try
		{
			i = Integer.parseInt(s);
		}
		catch (Exception exception)
		{}

		return i;
	}

}
