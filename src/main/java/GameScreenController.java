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
		gameState.loadStage = 200;
		gameState.stateTracker.reset();

		int i;

		int len;


		ResourceLoader loader = new ResourceLoader(gameState);

		gameState.loading = true;
		loader.loadTips();

		if (gameState.resuming)
		{
			gameState.finishRegen();

			// restore the saved flag values
			len = gameState.flagTable.ids.length;
			for (i = 0; i < len; i++)
			{
				gameState.flagTable.values[i] = gameState.savedFlagValues[i];
			}

			if (gameState.currentWindow == 7 || gameState.currentWindow == 3 ||
				gameState.currentWindow == 1)
			{

				len = gameState.spriteNeeded.length;
				for (i = 0; i < len; i++)
				{
					if (gameState.spriteNeeded[i])
					{
						loader.markPicLoaded(gameState.sprites.picIds[i]);
					}
				}
				loader.loadAllOrzDetails();
			}


			loader.loadPicImages();

			gameState.savedFlagValues = null;
			gameState.spriteNeeded = null;

		}

		else // !gameState.resuming
		{
			gameState.setCountdown(100, 25);
            gameState.regenTick();

			gameState.resultScreen = new ResultScreen(gameState);



			loader.clearNewFlags();


			loader.loadItemNames();
            gameState.regenTick();




			loader.loadProfessionNames();

			loader.loadItems();
			loader.loadMongen();
			loader.loadNpc();
			loader.loadFight();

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

			gameState.currentPage = 401;

		}

		gameState.centerCamera();
		sortVisibleSprites(true);

		gameState.loading = false;

		gameState.hud.update();

		if (gameState.currentWindow == 2 || gameState.currentWindow == 3)
		{
			gameState.hud.update();
		}
		gameState.hud.refresh();

		((Canvas) canvas.view).repaint();
		((Canvas) canvas.view).serviceRepaints();
		gameState.currentState = gameState.levelState;
		gameState.stateTracker.apply(gameState.levelState);

		if (gameState.hasStartAction)
		{
			gameState.startAction.execute();
		}


		return 1;
	}


	public final void update()
	{
		updateSprites();
		if (!(gameState.currentPage == 402 ||
			gameState.currentPage == 404 ||
			gameState.currentPage == 413 ||
			gameState.tickCount % gameState.speed != 0))
		{
			sortVisibleSprites(false);
		}





		gameState.updater.update();


	}

	public void updateSprites()
	{
		int count = gameState.spriteTable.spriteIds.length;
		short character = -1;
		int f = -1;
		short type = -1;
		int now = (int) (System.currentTimeMillis() & 0x7fffffffL);
		for (int i = 0; i < count; i++)
		{
			if (gameState.spriteTable.spriteIds[i] < 0)
			{
				continue;
			}

			// kind 2 refers to a sprite directly, kind 3 to a character's current animation
			if (gameState.spriteTable.kinds[i] == 2 || gameState.spriteTable.kinds[i] == 3)
			{
				character = -1;
				type = -1;

				if (gameState.spriteTable.kinds[i] == 2)
				{
					type = gameState.spriteTable.refs[i];
				}
				else if (gameState.spriteTable.kinds[i] == 3)
				{
					character = gameState.spriteTable.refs[i];
					type = gameState.characters.currentAnims[character];
				}
				if (now - gameState.spriteTable.lastFrameTimes[i] >= gameState.sprites.frameDelays[type])
				{
					if (gameState.spriteTable.frames[i] >= gameState.sprites.frameCounts[type])
					{
						if (gameState.spriteTable.kinds[i] == 3)
						{
							int pp;
							boolean iii = false;

							f = gameState.characters.currentAnims[character];
							if (f == gameState.characters.walkDown[character]
								|| f == gameState.characters.walkUp[character]
								||
								f == gameState.characters.walkLeft[character]
								|| f == gameState.characters.walkRight[character]
								||
								f == gameState.characters.idleDown[character]
								|| f == gameState.characters.idleUp[character]
								||
								f == gameState.characters.idleLeft[character]
								|| f == gameState.characters.idleRight[character]
								)
							{
								iii = true;
							}

							if (iii)
							{
								pp = f;

								// choose the standing animation for the current direction
								switch (gameState.spriteTable.directions[i])
								{
									case - 1:
									case 0:
									case 2:
										pp = gameState.characters.idleDown[character];
										break;

									case 4:
										pp = gameState.characters.idleLeft[character];
										break;

									case 6:
										pp = gameState.characters.idleRight[character];
										break;

									case 8:
										pp = gameState.characters.idleUp[character];
										break;

								}

								if (pp != gameState.characters.currentAnims[character])
								{
									gameState.spriteTable.frames[i] = 1;
									gameState.characters.currentAnims[character] = (short) pp;
									gameState.spriteTable.frameCache[i] = null;
									gameState.spriteTable.boundsCache[i] = null;
									gameState.spriteTable.rebuildFrames(this.gameState, i);
									gameState.spriteTable.rebuildBounds(this.gameState, i);
								}

							}

							gameState.characters.animChanged[character] = false;
						}
						if (gameState.sprites.loopCounts[type] == -1)
						{
							gameState.spriteTable.loops[i]++;
							gameState.spriteTable.frames[i] = 1;
						}
					}
					else
					{
						gameState.spriteTable.frames[i]++;
					}

					gameState.spriteTable.lastFrameTimes[i] = now;

					byte nnn = gameState.sprites.loopCounts[type];

					if (nnn == -1 || gameState.spriteTable.loops[i] < nnn || !gameState.spriteTable.removeWhenDone[i])
					{
						continue;
					}
					gameState.spriteTable.spriteIds[i] = -1;
					--i;
				}
			}
		}
	}



	public void sortVisibleSprites(boolean vp)
	{
		if (gameState.spriteTable == null)
		{
			return;
		}

		short start = gameState.spriteTable.firstSortable;

		int count = gameState.spriteTable.spriteIds.length;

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
			if (gameState.spriteTable.spriteIds[i] < 0)
			{
				continue;
			}
			int bbb[] = gameState.spriteTable.getBounds(this.gameState, gameState.spriteTable.spriteIds[i]);
			if (bbb == null)
			{
				continue;
			}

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

			int bb[] = gameState.spriteTable.getSortBox(this.gameState, o1);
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

				int b2[] = gameState.spriteTable.getSortBox(this.gameState, o2);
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

		gameState.visibleSprites = null;
		gameState. visibleSprites = vis;
	}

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
