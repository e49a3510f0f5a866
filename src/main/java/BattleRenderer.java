/**
 * 战斗界面绘制：背景、单位、命令菜单、列表、商城面板、结算面板等
 */
public final class BattleRenderer {
    /**
     * Shared game state that every method both reads and writes. Besides drawing through it, the
     * renderer advances the slide offsets (commandMenuX, skillListX, itemListX, shopX,
     * rewardPanelX), the transition counters, the quantity-button frames and the floating-text
     * list. Calling a draw method twice in one frame therefore moves those animations twice.
     */
    GameScreen _game;

    public BattleRenderer(GameScreen game) {
        _game = game;
    }

    // ============================================================
    // 主绘制方法
    // ============================================================

    /**
     * 每帧绘制战斗界面
     * 战斗状态为1或14时只绘制结束转场
     */
    public final void update() {
        // Phases 1 and 14 get only the end-of-battle transition. Every other phase redraws the
        // whole scene back to front, so each later call paints over the earlier ones and the
        // revive prompt ends on top.
        if (_game.phase != 1 && _game.phase != 14) {
            drawBackground();
            // Phase 9 leaves out both the enemy and the party sprites with their bars. Only the
            // background, effects, texts, menus and panels appear.
            if (_game.phase != 9) {
                drawUnitStatus();
                drawUnits();
            }
            drawCharacters();
            drawFloatingTexts();
            _game.drawMessages();
            drawCommandBar();
            drawRewardPanel();
            drawActionButtons();
            showRevivePrompt();
        } else {
            autoBattle();
        }
    }

    /**
     * 战斗结束转场：清屏、绘制转场效果，然后通知游戏结束战斗
     */
    public void autoBattle() {
        // The phase check repeats the one in update. A direct call outside phases 1 and 14 draws
        // nothing and does not end the battle.
        if (_game.phase == 1 || _game.phase == 14) {
            int width = _game.screenWidth;
            int height = _game.screenHeight;

            _game.setClipping(false);
            _game.setColor(0);
            _game.fillRect(0, 0, width, height);
            // For the first ten values of frameCounter the darkening type 1 runs, and from 10 on
            // type 0 runs. Type 0 also resets transitionType to -1 once its step count is reached.
            // Passing an explicit type means the stored transitionType is never read here.
            if (_game.frameCounter < 10) {
                drawTransition(1);
            } else {
                drawTransition(0);
            }
            // onBattleEnd is reached on every frame spent in phase 1 or 14, each time after the
            // transition has been drawn.
            _game.onBattleEnd();
        }
    }

    /**
     * 根据战斗状态决定各菜单的绘制顺序（当前打开的菜单最后绘制）
     */
    public void drawCommandBar() {
        // The list for the active phase is drawn last so it sits above the others. Phase 2 ends
        // with the command menu, phase 3 with drawItemList and phase 4 with drawSkillList,
        // matching the phase in which each of those methods slides in. Every method is still
        // called in every phase because the inactive ones must keep sliding out.
        switch (_game.phase) {
            case 2:
                drawPanels();
                drawItemList();
                drawSkillList();
                drawBattleMenu();
                break;

            case 3:
                drawPanels();
                drawSkillList();
                drawBattleMenu();
                drawItemList();
                break;

            case 4:
                drawPanels();
                drawItemList();
                drawBattleMenu();
                drawSkillList();
                break;

            // Phases 9 to 13 are among the shop states tested in drawPanels, so the shop panel
            // goes on top of all lists here.
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                drawItemList();
                drawSkillList();
                drawBattleMenu();
                drawPanels();
                break;

            // Phases with no open list also finish with drawPanels. Outside the shop states that
            // call only plays the panel's slide-out until it is fully off screen.
            default:
                drawBattleMenu();
                drawItemList();
                drawSkillList();
                drawPanels();
                break;
        }
    }

    // ============================================================
    // 战斗命令菜单
    // 绘制6个命令选项：攻击、技能、物品、防御、商城、逃跑
    // ============================================================

    /**
     * 绘制战斗命令菜单
     * 6个选项竖排排列，当前选中项使用选中背景
     */
    public void drawBattleMenu() {
        // menuChoice is compared with the row index 0..5. Any other value leaves every row
        // unselected.
        int selectedIndex = _game.menuChoice;  // 当前选中的命令索引
        int normalBg = _game.battle.commandSprite;    // 普通背景ID
        int selectedBg = _game.battle.commandSelectedSprite;  // 选中背景ID
        int count = 6;                 // 命令数量
        String[] labels = {"攻击", "技能", "物品", "防御", "商城", "逃跑"};

        // 滑动动画
        int scrollSpeed = Math.abs(_game.commandMenuX) >> 1;
        // The menu moves by half its distance from x = 0, at least 1 pixel per frame, so it eases
        // in without passing 0. From -80 it goes -40, -20, -10, -5, -3, -2, -1, 0.
        if (_game.phase == 2) {
            if (_game.commandMenuX < 0) {
                _game.commandMenuX += Math.max(1, scrollSpeed);
            }
        } else {
            // Sliding out moves at least 2 pixels per frame. Once the menu is a full sprite width
            // off the left edge the method returns before drawing anything.
            if (_game.commandMenuX <= -_game.sprites.widths[normalBg]) {
                return;
            }
            _game.commandMenuX -= Math.max(2, scrollSpeed);
        }

        // The block height uses the normal sprite for all six rows and is centred vertically. A
        // 20-pixel sprite on a 320-pixel screen gives 120 pixels and startY 100.
        int totalHeight = _game.sprites.heights[normalBg] * count;
        int startY = (_game.screenHeight - totalHeight) >> 1;

        for (int i = 0; i < count; i++) {
            // Each row is placed at i times its own sprite height. Rows therefore line up only
            // while the selected and normal sprites have the same height.
            int bgId = (i == selectedIndex) ? selectedBg : normalBg;
            int itemHeight = _game.sprites.heights[bgId];
            int itemWidth = _game.sprites.widths[bgId];
            int frameIdx = _game.sprites.frameCounts[bgId];
            // Sprite frames are numbered from 1, hence the +1 after taking the global frame
            // counter modulo the frame count. A 4-frame sprite cycles 1, 2, 3, 4.
            int frame = (_game.frame % frameIdx) + 1;

            // 绘制背景
            _game.drawSprite(null, bgId, frame, _game.commandMenuX, startY + i * itemHeight, 0, 0);

            // 绘制标签文字
            int textX = _game.commandMenuX + ((itemWidth - _game.font.stringWidth(labels[i])) >> 1);
            // The label is centred horizontally with stringWidth and vertically with fontHeight
            // inside the row sprite.
            int textY = startY + i * itemHeight + ((itemHeight - _game.fontHeight) >> 1);

            if (i == selectedIndex) {
                // 选中项
                _game.drawOutlinedText(labels[i], textX, textY, 0, 0xFFFFFF);
            } else {
                // 普通项
                _game.setClipping(false);
                // Unselected labels use the plain text colour. Anchor 20 is TOP|LEFT in the MIDP
                // Graphics API, so textX and textY are the string's top-left corner.
                _game.setColor(_game.textColor);
                _game.drawString(labels[i], textX, textY, 20);
            }
        }
    }

    // ============================================================
    // 物品列表（类型1），支持滚动、数量显示和选中项说明
    // ============================================================

    /**
     * 绘制类型1的物品列表
     * 支持垂直滚动、选中高亮、选中项说明
     */
    public void drawSkillList() {
        // Item ids come from listItemsByType(1), and at most five rows show at once. An empty
        // array draws no rows and no arrows, only the slide step.
        int[] skillItems = _game.listItemsByType(1);
        int visibleCount = Math.min(5, skillItems.length);
        int selectedIdx = _game.itemIndex;
        int normalBg = _game.battle.listSprite;
        int scrollSpeed = Math.abs(_game.skillListX) >> 1;

        // 滑动动画
        if (_game.phase == 4) {
            // The list opens only in phase 4, easing toward x = 0 by half the remaining distance.
            // In other phases it slides out by at least 40 pixels per frame and stops drawing once
            // a full sprite width is off screen.
            if (_game.skillListX < 0) {
                _game.skillListX += Math.max(1, scrollSpeed);
            }
        } else {
            if (_game.skillListX <= -_game.sprites.widths[normalBg]) {
                return;
            }
            _game.skillListX -= Math.max(40, scrollSpeed);
        }

        int selectedBg = _game.battle.listSelectedSprite;
        // Asset slot 45 is drawn above the list and slot 46 below it, as scroll hints.
        int arrowNormal = _game.assets.ids[45];
        int arrowSelected = _game.assets.ids[46];

        int descBg = _game.units.unitIds[_game.actorIndex];
        _game.findProto(_game.protos.dataIds[descBg], _game.units.stats[_game.actorIndex][13]);

        int listHeight = _game.sprites.heights[normalBg] * visibleCount;
        int startY = (_game.screenHeight - listHeight) >> 1;
        // The window tries to keep the selection in the middle row. With 8 items and selection 6
        // the start is 6 - 2 = 4.
        int scrollOffset = Math.max(0, selectedIdx - (visibleCount >> 1));

        // When the window would run past the end it is pulled back so the last page is full. In
        // the example 4 + 5 = 9 exceeds 8 by 1, giving start 3 and rows 3..7. visibleCount never
        // exceeds the length, so the result is never negative. The down arrow is drawn only when
        // the window stops short of the end.
        if (scrollOffset + visibleCount >= skillItems.length) {
            scrollOffset -= (scrollOffset + visibleCount) - skillItems.length;
        } else {
            // 下方箭头（提示向下滚动）
            int arrowX = _game.skillListX + ((_game.sprites.widths[normalBg] - _game.sprites.widths[arrowSelected]) >> 1);
            // The down arrow sits just below the last row, with one extra pixel per row added to
            // the spacing.
            int arrowY = startY + visibleCount * (_game.sprites.heights[normalBg] + 1);
            _game.drawAnimation(null, arrowSelected, (_game.frame % _game.sprites.frameCounts[arrowSelected]) + 1, arrowX, arrowY, 0, 0);
        }

        // A positive start means rows are hidden above, so the up arrow is drawn directly above
        // the top row.
        if (scrollOffset > 0) {
            // 上方箭头（提示向上滚动）
            int arrowX = _game.skillListX + ((_game.sprites.widths[normalBg] - _game.sprites.widths[arrowNormal]) >> 1);
            int arrowY = startY - _game.sprites.heights[arrowNormal];
            _game.drawAnimation(null, arrowNormal, (_game.frame % _game.sprites.frameCounts[arrowNormal]) + 1, arrowX, arrowY, 0, 0);
        } else {
            scrollOffset = 0;
        }

        // 绘制列表项
        for (int i = 0; i < visibleCount; i++) {
            // The selected row swaps in the selected list sprite. That sprite's size also drives
            // the row's y position and the centring of its text.
            int bgId = normalBg;
            int bgFrameIdx = normalBg;
            if (scrollOffset + i == selectedIdx) {
                bgId = selectedBg;
                bgFrameIdx = selectedBg;
            }
            _game.drawAnimation(null, bgId, (_game.frame % _game.sprites.frameCounts[bgFrameIdx]) + 1, _game.skillListX, startY + i * _game.sprites.heights[bgFrameIdx], 0, 0);

            int textColor = 0;
            int textOutline = _game.textColor;
            if (scrollOffset + i == selectedIdx) {
                textOutline = 0xFFFFFF;
            }

            int skillItemId = skillItems[scrollOffset + i];
            // Negative ids leave a bare background row with no text.
            if (skillItemId >= 0) {
                // The label is the item name, "x" and the count from getItemCount; a count of 3
                // ends the label in "x3".
                String label = _game.items.names[skillItemId] + "x" + _game.getItemCount(skillItemId);
                if (scrollOffset + i == selectedIdx) {
                    // 选中项：显示名称和说明
                    _game.drawOutlinedText(label,
                            _game.skillListX + ((_game.sprites.widths[bgFrameIdx] - _game.font.stringWidth(label)) >> 1),
                            startY + i * _game.sprites.heights[bgFrameIdx] + ((_game.sprites.heights[bgFrameIdx] - _game.fontHeight) >> 1),
                            textColor, textOutline);
                    // describe fills items.description as a side effect. That text is then wrapped
                    // into the area right of the list, starting level with the selected row and
                    // spanning the remaining screen width less 2 pixels.
                    _game.items.describe(_game, skillItemId);
                    _game.drawWrappedText(_game.items.description,
                            _game.skillListX + _game.sprites.widths[bgFrameIdx] + 2,
                            startY + i * _game.sprites.heights[bgFrameIdx],
                            _game.screenWidth - _game.sprites.widths[bgFrameIdx] - 2, true);
                } else {
                    _game.setClipping(false);
                    _game.setColor(_game.textColor);
                    _game.drawString(label,
                            _game.skillListX + ((_game.sprites.widths[bgFrameIdx] - _game.font.stringWidth(label)) >> 1),
                            startY + i * _game.sprites.heights[bgFrameIdx] + ((_game.sprites.heights[bgFrameIdx] - _game.fontHeight) >> 1),
                            20);
                }
            }
        }
    }

    // ============================================================
    // 技能列表
    // 显示当前角色的技能，消耗不足时以普通样式显示
    // ============================================================

    /**
     * 绘制技能列表
     * 支持垂直滚动、选中高亮、消耗检查和选中项说明
     */
    public void drawItemList() {
        // Width and height come from getWidth and getHeight here, while the rest of the method
        // indexes the widths and heights arrays directly.
        int bgItemId = _game.battle.listSprite;
        short srcW = _game.sprites.getWidth(bgItemId);
        short srcH = _game.sprites.getHeight(bgItemId);
        int scrollSpeed = Math.abs(_game.itemListX) >> 1;

        // 滑动动画
        if (_game.phase == 3) {
            // The list opens only in phase 3 with the same easing as the other lists. It closes at
            // 40 pixels or more per frame.
            if (_game.itemListX < 0) {
                _game.itemListX += Math.max(1, scrollSpeed);
            }
        } else {
            if (_game.itemListX <= -srcW) {
                return;
            }
            _game.itemListX -= Math.max(40, scrollSpeed);
        }

        // Entries are skill ids for the current actor, resolved through findNpcRecord. Up to five
        // fit on screen, and the selection comes from skillIndex rather than itemIndex.
        int[] items = _game.units.pendingSkillIds;
        int visibleCount = Math.min(5, items.length);
        int selectedIdx = _game.skillIndex;
        int selectedBg = _game.battle.listSelectedSprite;
        int arrowNormal = _game.assets.ids[45];
        int arrowSelected = _game.assets.ids[46];

        int startY = (_game.screenHeight - _game.sprites.heights[bgItemId] * visibleCount) >> 1;
        // Windowing works as in drawSkillList: centred on the selection, pulled back to a full
        // last page, with arrows only where rows are hidden.
        int scrollOffset = Math.max(0, selectedIdx - (visibleCount >> 1));

        if (scrollOffset + visibleCount >= items.length) {
            scrollOffset -= (scrollOffset + visibleCount) - items.length;
        } else {
            // 下箭头
            int arrowX = _game.itemListX + ((srcW - _game.sprites.widths[arrowSelected]) >> 1);
            int arrowY = startY + visibleCount * (srcH + 1);
            _game.drawAnimation(null, arrowSelected, (_game.frame % _game.sprites.frameCounts[arrowSelected]) + 1, arrowX, arrowY, 0, 0);
        }

        if (scrollOffset > 0) {
            // 上箭头
            int arrowX = _game.itemListX + ((srcW - _game.sprites.widths[arrowNormal]) >> 1);
            int arrowY = startY - _game.sprites.heights[arrowNormal];
            _game.drawAnimation(null, arrowNormal, (_game.frame % _game.sprites.frameCounts[arrowNormal]) + 1, arrowX, arrowY, 0, 0);
        } else {
            scrollOffset = 0;
        }

        // 绘制技能列表项
        for (int i = 0; i < visibleCount; i++) {
            int bgId = _game.battle.listSprite;
            if (scrollOffset + i == selectedIdx) {
                bgId = selectedBg;
            }
            int bgFrame = bgId;
            _game.drawAnimation(null, bgId, (_game.frame % _game.sprites.frameCounts[bgFrame]) + 1, _game.itemListX, startY + i * _game.sprites.heights[bgFrame], 0, 0);

            int textColor = 0;

            // A null record still gets its background row but no name and no description.
            NpcRef itemRecord = _game.findNpcRecord(items[scrollOffset + i]);
            if (itemRecord != null) {
                // Each cost is an expression string. replaceTokens substitutes values for the
                // acting unit, evalExpression computes an integer, and that integer is added to
                // the matching stat below, so costs are written as negative deltas.
                int val0 = _game.evalExpression(_game.replaceTokens(itemRecord.costsA[0], _game.actorIndex));
                int val1 = _game.evalExpression(_game.replaceTokens(itemRecord.costsA[1], _game.actorIndex));

                // 使用后HP或MP会小于0时不可用
                if (_game.units.stats[_game.actorIndex][1] + val1 < 0 ||
                        _game.units.stats[_game.actorIndex][0] + val0 < 0) {
                    // An unaffordable skill is always drawn as plain text, even on the selected
                    // row, so its highlight disappears. For example, stat 1 at 10 with a cost
                    // evaluating to -15 gives -5 and takes this branch.
                    _game.setClipping(false);
                    _game.setColor(_game.textColor);
                    _game.drawString(itemRecord.name,
                            _game.itemListX + ((_game.sprites.widths[bgFrame] - _game.textWidth(itemRecord.name)) >> 1),
                            startY + i * _game.sprites.heights[bgFrame] + ((_game.sprites.heights[bgFrame] - _game.fontHeight) >> 1),
                            20);
                } else if (scrollOffset + i == selectedIdx) {
                    // 选中项
                    _game.drawOutlinedText(itemRecord.name,
                            _game.itemListX + ((_game.sprites.widths[bgFrame] - _game.textWidth(itemRecord.name)) >> 1),
                            startY + i * _game.sprites.heights[bgFrame] + ((_game.sprites.heights[bgFrame] - _game.fontHeight) >> 1),
                            textColor, 0xFFFFFF);
                } else {
                    // 普通项
                    _game.setClipping(false);
                    _game.setColor(_game.textColor);
                    _game.drawString(itemRecord.name,
                            _game.itemListX + ((_game.sprites.widths[bgFrame] - _game.textWidth(itemRecord.name)) >> 1),
                            startY + i * _game.sprites.heights[bgFrame] + ((_game.sprites.heights[bgFrame] - _game.fontHeight) >> 1),
                            20);
                }
            }

            // 选中项显示描述
            if (scrollOffset + i == selectedIdx && itemRecord != null) {
                // The description starts at the top of the list, not at the selected row. It sits
                // directly against the list's right edge and keeps 5 pixels free at the screen's
                // right.
                _game.drawWrappedText(itemRecord.description,
                        _game.itemListX + _game.sprites.widths[bgFrame],
                        startY,
                        _game.screenWidth - _game.sprites.widths[bgFrame] - 5, true);
            }
        }
    }

    // ============================================================
    // 战斗背景
    // ============================================================

    /**
     * 绘制战斗背景
     * 清屏后平铺背景图像
     */
    public void drawBackground() {
        // Clearing to black first leaves no stale pixels where the tiles do not reach.
        _game.setClipping(false);
        _game.setColor(0);
        _game.fillRect(0, 0, _game.screenWidth, _game.screenHeight);

        // 确定背景图像ID
        int bgFrame = -1;

        // The background is the game's backgroundId if it indexes a loaded sprite. Otherwise it is
        // the battle's own background sprite, and failing that the fixed sprite 532.
        if (_game.backgroundId >= 0 && _game.backgroundId < _game.sprites.images.length) {
            bgFrame = _game.backgroundId;
        }
        if (bgFrame < 0) {
            bgFrame = _game.battle.backgroundSprite; // 默认战斗背景
        }
        if (bgFrame < 0) {
            bgFrame = 532;
        }

        // 平铺绘制
        if (bgFrame >= 0) {
            int bgSrcIdx = bgFrame;
            short bgW = _game.sprites.widths[bgSrcIdx];
            short bgH = _game.sprites.heights[bgSrcIdx];
            byte bgFrames = _game.sprites.frameCounts[bgSrcIdx];

            // Tiles start at the top-left corner and step by the tile size until the screen is
            // covered, so the last row and column can overhang. A 64x64 tile on 240x320 gives 4
            // columns by 5 rows, 20 draws. Every tile shows the same animation frame.
            for (int tx = 0; tx < _game.screenWidth; tx += bgW) {
                for (int ty = 0; ty < _game.screenHeight; ty += bgH) {
                    int frameIdx = (_game.frame % bgFrames) + 1;
                    _game.drawSprite(null, bgFrame, frameIdx, tx, ty, 0, 0);
                }
            }
        }
    }

    // ============================================================
    // 敌方单位
    // ============================================================

    /**
     * 绘制敌方单位及其名称、等级、血条和状态图标
     */
    public void drawUnitStatus() {
        // Slots from partySize onward hold enemies. A -1 slot is skipped, but any other negative
        // member or a negative unit sprite ends the whole loop, so later enemies are not drawn
        // that frame.
        for (int i = _game.battle.partySize; i < _game.battle.members.length; i++) {
            if (_game.battle.members[i] == -1) {
                continue;
            }
            int charId = _game.battle.members[i];
            if (charId < 0) {
                return;
            }
            int charFrame = _game.battle.unitSprites[i];
            int charOffsetX = _game.battle.unitX[i];
            int charOffsetY = _game.battle.unitY[i];
            if (charFrame < 0) {
                return;
            }
            int imgFrames = _game.sprites.frameCounts[charFrame];
            int imgW = _game.sprites.widths[charFrame];
            int imgH = _game.sprites.heights[charFrame];

            // 攻击动作时画在目标位置
            if (charFrame == _game.characters.attackSprites[charId]) {
                // While the unit shows its attack sprite it is drawn over the selected target, two
                // font lines above that target's row.
                charOffsetX = _game.units.colX[_game.selectedTarget];
                charOffsetY = _game.units.rowY[_game.selectedTarget] - (_game.fontHeight << 1);
            }

            // 绘制单位图像
            _game.drawSprite(null, charFrame, (_game.battle.unitFrames[i] - 1) % imgFrames + 1, charOffsetX, charOffsetY, 0, 0);

            // The unit frame counter starts at 1 and is wrapped into 1..imgFrames, so with 4
            // frames a counter of 6 shows frame 2. Labels, bar and icons are dropped only once the
            // death sprite reaches its last frame. They stay visible while the death animation
            // plays.
            if (_game.battle.unitSprites[i] != _game.characters.deathSprites[charId] ||
                    _game.battle.unitFrames[i] != imgFrames) {
                // The name is centred under the sprite, and the level line sits one font height
                // lower. Stat 13 of battle.stats supplies the level number.
                int healthX = charOffsetX + ((imgW - _game.font.stringWidth(_game.characters.names[charId])) >> 1);
                int healthY = charOffsetY + imgH;
                String levelText = "Lv." + _game.battle.stats[i][13];
                int levelX = charOffsetX + ((imgW - _game.font.stringWidth(levelText)) >> 1);
                int levelY = charOffsetY + imgH + _game.fontHeight;
                _game.setClipping(false);

                // 单面板模式下只为被选中的目标显示名称，且画在右上角
                boolean drawNameAndStats = false;
                // In single-panel mode only the target being chosen in phase 5 gets a name, moved
                // to the top-right corner, and all other enemies get none. In normal mode every
                // drawn enemy is labelled.
                if (_game.singlePanelMode && _game.phase == 5 && _game.selectedTarget == i) {
                    healthX = _game.screenWidth - _game.font.stringWidth(_game.characters.names[charId]);
                    healthY = 0;
                    levelX = _game.screenWidth - _game.font.stringWidth(levelText);
                    levelY = _game.fontHeight;
                    drawNameAndStats = true;
                } else if (!_game.singlePanelMode) {
                    drawNameAndStats = true;
                }

                // 画名字+等级（白色）
                if (drawNameAndStats) {
                    _game.setColor(0xFFFFFF);
                    _game.drawString(_game.characters.names[charId], healthX, healthY, 20);
                    _game.drawString(levelText, levelX, levelY, 20);
                }

                // HP条
                if (imgH > 48) {
                    // For sprites taller than 48 pixels, the bar, icons and cursor move 36 pixels
                    // down from the sprite's top. Smaller sprites keep them at the top edge.
                    charOffsetY += 36;
                }

                // The bar width is the smaller of an eighth of the screen and the sprite width,
                // minus 4, and the bar is centred under the sprite. A 240-pixel screen and a
                // 64-pixel sprite give 30 - 4 = 26, with offset (64 - 26 - 2) / 2 = 18.
                int barMaxWidth = Math.min(_game.screenWidth >> 3, imgW) - 4;
                int barOffsetX = (imgW - barMaxWidth - 2) >> 1;
                int hpPercent = 0;
                // The fill scales current HP to the bar width with integer division; 37 of 120 HP
                // on a 26-pixel bar gives 8. A zero maximum leaves the bar empty instead of
                // dividing by zero.
                if (_game.battle.maxStats[i][0] > 0) {
                    hpPercent = _game.battle.stats[i][0] * barMaxWidth / _game.battle.maxStats[i][0];
                }
                // A unit with any HP left keeps at least one pixel of fill. For example, 2 of 120
                // HP rounds down to 0 and is raised to 1.
                if (hpPercent == 0 && _game.battle.stats[i][0] > 0) {
                    hpPercent = 1;
                }

                // HP条背景+填充
                _game.setColor(0x212121);
                // The bar is a 4-pixel-tall dark frame around a 2-pixel grey track. The fill is
                // two 1-pixel rows in different reds, all ending just above charOffsetY.
                _game.fillRect(charOffsetX + barOffsetX, charOffsetY - 4, barMaxWidth + 2, 4);
                _game.setColor(0x4C4C4C);
                _game.fillRect(charOffsetX + barOffsetX + 1, charOffsetY - 3, barMaxWidth, 2);
                _game.setColor(0xFF1900);
                _game.fillRect(charOffsetX + barOffsetX + 1, charOffsetY - 3, hpPercent, 1);
                _game.setColor(0x990000);
                _game.fillRect(charOffsetX + barOffsetX + 1, charOffsetY - 2, hpPercent, 1);

                // 绘制状态效果图标
                int statusIconX = charOffsetX + barOffsetX;
                int statusIconY = charOffsetY;
                // Only effects with a nonzero turn count get an icon. Icons run left to right from
                // the bar's left edge and wrap down one icon height once x passes charOffsetX +
                // barMaxWidth. Wrapped rows then begin at charOffsetX, without the bar offset.
                for (int iconIdx = 0; iconIdx < _game.battle.statusIcons[i].length; iconIdx++) {
                    if (_game.battle.statusTurns[i][iconIdx] != 0) {
                        int iconImgSrc = _game.battle.statusIcons[i][iconIdx];
                        int iconImgIdx = iconImgSrc;
                        _game.drawAnimation(null, iconImgSrc, (_game.frame % _game.sprites.frameCounts[iconImgIdx]) + 1, statusIconX, statusIconY, 0, 0);
                        statusIconX += _game.sprites.widths[iconImgIdx];
                        if (statusIconX > charOffsetX + barMaxWidth) {
                            statusIconX = charOffsetX;
                            statusIconY += _game.sprites.heights[iconImgIdx];
                        }
                    }
                }

                // 选择目标时在目标上方绘制光标
                if (_game.phase == 5 && _game.selectedTarget == i) {
                    // The cursor is centred over the sprite width and sits 4 pixels above the
                    // bar's top. It therefore moves down with the 36-pixel shift as well.
                    int hpPointId = _game.battle.cursorSprite;
                    if (hpPointId >= 0) {
                        int ptrFrameIdx = hpPointId;
                        _game.drawAnimation(null, hpPointId, (_game.frame % _game.sprites.frameCounts[ptrFrameIdx]) + 1,
                                charOffsetX + ((_game.sprites.widths[charFrame] - _game.sprites.widths[ptrFrameIdx]) >> 1),
                                charOffsetY - _game.sprites.heights[ptrFrameIdx] - 4,
                                0, 0);
                    }
                }
            }
        }
    }

    // ============================================================
    // 我方单位
    // ============================================================

    /**
     * 绘制我方单位及其状态面板（头像、状态图标、HP/MP条）
     */
    public void drawUnits() {
        // Party slots are 0 to partySize - 1. As with enemies, -1 is skipped, while any other
        // negative id or a negative sprite ends the loop.
        for (int i = 0; i < _game.battle.partySize; i++) {
            // 跳过空位
            if (_game.battle.members[i] == -1) {
                continue;
            }

            int charId = _game.battle.members[i];
            if (charId < 0) {
                return;
            }
            int statusBgImgId = _game.characters.portraits[charId];

            int charW;
            int charH;
            int charScreenX;
            int charScreenY;

            // In single-panel mode one centred panel is used, capped at screen width minus 40; a
            // 40-pixel portrait gives min(200, 180) = 180 on a 240-pixel screen. Otherwise each
            // slot gets a 76-pixel panel starting 76 pixels left of centre, so on 240 pixels slots
            // 0, 1 and 2 start at 44, 120 and 196.
            if (_game.singlePanelMode) {
                // 单面板：居中
                charW = Math.min(_game.screenWidth - 40, _game.sprites.widths[statusBgImgId] + 140);
                charH = 55;
                charScreenX = (_game.screenWidth - charW) >> 1;
                charScreenY = _game.screenHeight - charH - 2;
            } else {
                // 每人一个面板，横向排列
                charW = 76;
                charH = 51;
                charScreenX = (_game.screenWidth >> 1) - charW + charW * i;
                charScreenY = _game.screenHeight - charH - 2;
            }

            // Screens 300 pixels wide or more shift every panel right by an eighth of the width,
            // which is 40 pixels at 320.
            if (_game.screenWidth >= 300) {
                charScreenX += (_game.screenWidth >> 3);
            }

            // 角色图像
            int charImgId2 = _game.battle.unitSprites[i];
            if (charImgId2 < 0) {
                return;
            }
            int charRenderX = _game.battle.unitX[i];
            int charRenderY = _game.battle.unitY[i];

            // 攻击动作时画在目标位置
            if (_game.battle.unitSprites[i] == _game.characters.attackSprites[charId]) {
                // During the attack sprite the member is drawn at the selected target's column, 20
                // pixels below its row, rather than at its own unitX/unitY.
                charRenderX = _game.units.colX[_game.selectedTarget];
                charRenderY = _game.units.rowY[_game.selectedTarget] + 20;
            }

            // 绘制角色图像
            _game.drawSprite(null, charImgId2, (_game.battle.unitFrames[i] - 1) % _game.sprites.frameCounts[charImgId2] + 1,
                    charRenderX, charRenderY, 0, 0);

            // Single-panel mode also puts bars under the sprite through drawMemberBars. They sit
            // 18 pixels above the sprite's bottom and use the same eighth-of-screen width rule as
            // the enemy bars.
            if (_game.singlePanelMode) {
                int bgW = _game.sprites.widths[charImgId2];
                int bgH = _game.sprites.heights[charImgId2];
                int barWidth = Math.min(_game.screenWidth >> 3, bgW) - 4;
                _game.drawMemberBars(i, barWidth,
                        charRenderX + ((bgW - barWidth - 2) >> 1),
                        charRenderY + (bgH - 18));
            }

            // 选择目标时在目标上方绘制光标
            if (_game.phase == 5 && _game.selectedTarget == i) {
                int hpPointId = _game.battle.cursorSprite;
                if (hpPointId >= 0) {
                    int rowIdx2 = hpPointId;
                    // The target cursor uses the member's own unitX/unitY, not the attack
                    // position, and sits one cursor height above it. In single-panel mode it drops
                    // by 40 pixels.
                    int hpRowY = _game.battle.unitY[i] - _game.sprites.heights[rowIdx2];
                    if (_game.singlePanelMode) {
                        hpRowY += 40;
                    }
                    _game.drawAnimation(null, hpPointId, (_game.frame % _game.sprites.frameCounts[rowIdx2]) + 1,
                            _game.battle.unitX[i] + ((_game.sprites.widths[charImgId2] - _game.sprites.widths[rowIdx2]) >> 1),
                            hpRowY, 0, 0);
                }
            }

            _game.setClipping(false);
            // 单面板模式下只绘制当前行动单位的面板
            if (_game.singlePanelMode && i != _game.actorIndex) {
                // Everything after this point is the status panel. In single-panel mode, members
                // who are not acting still get their sprite, bars and cursor but no panel.
                continue;
            }

            if (_game.singlePanelMode) {
                // In single-panel mode the frame is drawn only on screens at least 300 pixels
                // tall. Shorter screens show the panel contents without a box.
                if (_game.screenHeight >= 300) {
                    _game.drawDialogBox(charScreenX, charScreenY, charW, charH);
                }
            } else {
                // In multi-panel mode the acting member's panel uses the selected box style and
                // the others use the light style.
                if (i == _game.actorIndex) {
                    _game.drawSelectedBox(charScreenX, charScreenY, charW, charH);
                } else {
                    _game.drawLightBox(charScreenX, charScreenY, charW, charH);
                }
            }

            // 头像
            int nameX = charScreenX + 5;
            int nameY = charScreenY;
            int nameW = _game.sprites.widths[statusBgImgId];
            // In single-panel mode the portrait is bottom-aligned in the panel. On screens wider
            // than 220 pixels it moves to a quarter of the panel width minus its own width, but
            // never left of the panel edge.
            if (_game.singlePanelMode) {
                nameY = charScreenY + charH - _game.sprites.heights[statusBgImgId];
                if (_game.screenWidth > 220) {
                    nameX = Math.max(charScreenX, charScreenX + (charW >> 2) - nameW);
                }
            } else {
                nameY += 5;
            }

            // charScreenX moves in by 5 pixels here, and the shifted value is the base for the
            // icon and bar positions below. The portrait keeps its own nameX.
            charScreenX += 5;
            _game.drawAnimation(null, statusBgImgId, (_game.frame % _game.sprites.frameCounts[statusBgImgId]) + 1, nameX, nameY, 0, 0);

            int iconX = charScreenX + nameW + 5;
            int iconY = charScreenY + 4;

            // Short screens in single-panel mode put the icons at a fixed spot, 50 pixels into the
            // panel and 30 pixels above the screen bottom.
            if (_game.singlePanelMode && _game.screenHeight <= 300) {
                iconX = charScreenX + 50;
                iconY = _game.screenHeight - 30;
            }

            // 状态效果图标
            for (int j = 0; j < _game.battle.statusIcons[i].length; j++) {
                if (_game.battle.statusTurns[i][j] != 0) {
                    int effectImgId = _game.battle.statusIcons[i][j];
                    int effectImgFrame = effectImgId;

                    _game.drawAnimation(null, effectImgId, (_game.frame % _game.sprites.frameCounts[effectImgFrame]) + 1,
                            iconX, iconY, 0, 0);

                    iconX += _game.sprites.widths[effectImgFrame];
                    // An icon row wraps once the next icon would come within 3 pixels of the
                    // panel's right edge. The new row starts 2 pixels right of the portrait and
                    // drops by the portrait's height, not the icon's.
                    if (iconX >= charScreenX + charW - _game.sprites.widths[effectImgFrame] - 3) {
                        iconX = charScreenX + _game.sprites.widths[statusBgImgId] + 2;
                        iconY += _game.sprites.heights[statusBgImgId];
                    }
                }
            }

            // HP/MP条的位置
            if (_game.singlePanelMode) {
                // In single-panel mode the bars start right of the portrait: 20 pixels from the
                // screen bottom on short screens, otherwise 20 below the panel top. In multi-panel
                // mode they sit 28 pixels below the panel top and 2 pixels further in.
                if (_game.screenHeight <= 300) {
                    charScreenX = nameX + nameW;
                    charScreenY = _game.screenHeight - 20;
                } else {
                    charScreenX = nameX + nameW;
                    charScreenY += 20;
                }
            } else {
                charScreenX += 2;
                charScreenY += 28;
            }

            // HP标签
            int aaImgId = _game.battle.hpLabelSprite;
            _game.drawAnimation(null, aaImgId, (_game.frame % _game.sprites.frameCounts[aaImgId]) + 1, charScreenX, charScreenY, 0, 0);

            _game.setClipping(false);
            // Each bar fills up to 82 pixels inside an 84x6 black background that starts 19 pixels
            // right of the label sprite.
            int valueBgW = 82;
            int valueBgH = 6;
            _game.setColor(0);
            _game.fillRect(charScreenX + 19, charScreenY + 1, valueBgW + 2, valueBgH);

            // HP条
            int hpMax = _game.battle.maxStats[i][0];
            // The fill is current over maximum times 82, so 150 of 200 HP gives 61. A zero maximum
            // draws no fill.
            if (hpMax != 0) {
                _game.setColor(0xFF1900);
                _game.fillRect(charScreenX + 20, charScreenY + 2,
                        _game.battle.stats[i][0] * valueBgW / hpMax, valueBgH - 2);
            }

            // HP数值：当前/最大
            int gap = 2;
            // The current value is right-aligned (align 1) to end just left of the bar's midpoint.
            // The separator frame follows at the midpoint, and the maximum starts 2 pixels to its
            // right, left-aligned, reading for example "150/200" across the bar.
            drawNumberPlain(charScreenX + 19 + (valueBgW >> 1) - gap, charScreenY,
                    _game.battle.stats[i][0], 1);
            drawIcon(charScreenX + 20 + (valueBgW >> 1) - gap, charScreenY);
            drawNumberPlain(charScreenX + 20 + (valueBgW >> 1) + gap, charScreenY,
                    _game.battle.maxStats[i][0], 0);

            // The MP row starts one HP-label height lower, plus 2 more pixels in single-panel
            // mode.
            int mpBgY = charScreenY + _game.sprites.heights[aaImgId];
            if (_game.singlePanelMode) {
                mpBgY += 2;
            }

            // MP标签
            int mpLabelId = _game.battle.mpLabelSprite;
            // A negative MP label id skips only the label; the MP bar and numbers are still drawn.
            if (mpLabelId >= 0) {
                _game.drawAnimation(null, mpLabelId, (_game.frame % _game.sprites.frameCounts[mpLabelId]) + 1,
                        charScreenX, mpBgY, 0, 0);
            }

            // MP条（蓝色）
            _game.setClipping(false);
            _game.setColor(0);
            _game.fillRect(charScreenX + 19, mpBgY + 1, valueBgW + 2, valueBgH);
            _game.setColor(0x325CD3);
            // Scaling matches the HP bar, so 30 of 120 MP fills 20 pixels.
            int mpMax = _game.battle.maxStats[i][1];
            if (mpMax != 0) {
                _game.fillRect(charScreenX + 20, mpBgY + 2,
                        _game.battle.stats[i][1] * valueBgW / mpMax, valueBgH - 2);
            }

            // MP数值：当前/最大
            drawNumberPlain(charScreenX + 19 + (valueBgW >> 1) - gap, mpBgY,
                    _game.battle.stats[i][1], 1);
            drawIcon(charScreenX + 20 + (valueBgW >> 1) - gap, mpBgY);
            drawNumberPlain(charScreenX + 20 + (valueBgW >> 1) + gap, mpBgY,
                    _game.battle.maxStats[i][1], 0);
        }
    }

    // ============================================================
    // 特效
    // ============================================================

    /**
     * 绘制战斗特效（延迟结束后才显示）
     */
    public void drawCharacters() {
        // Effects live in parallel arrays indexed by slot. A slot is shown only while it has a
        // sprite and its delay has counted down to zero or below. Its frame counter is wrapped
        // into 1..frameCount like a unit's.
        for (int i = 0; i < _game.battle.effectSprites.length; i++) {
            int imgId = _game.battle.effectSprites[i];
            if (imgId >= 0 && _game.battle.effectDelays[i] <= 0) {
                _game.drawSprite(null, imgId,
                        (_game.battle.effectFrames[i] - 1) % _game.sprites.frameCounts[imgId] + 1,
                        _game.battle.effectX[i],
                        _game.battle.effectY[i],
                        0, 0);
            }
        }
    }

    // ============================================================
    // 数字绘制
    // ============================================================

    public int drawNumberPlain(int x, int y, int value, int align) {
        // Plain numbers use the battle's digit sprite and no icon.
        return drawDigits(-1, x, y, value, align, false);
    }

    public int drawNumberWithIcon(int iconId, int x, int y, int value, int align) {
        // Despite its name, this variant always uses the large digit sprite from asset slot 50,
        // with or without an icon.
        return drawDigits(iconId, x, y, value, align, true);
    }

    public int getDigitWidth() {
        int digitId = _game.battle.digitSprite;
        return _game.sprites.widths[digitId];
    }

    /**
     * Large digits come from asset slot 50. The reward panel uses their height to centre
     * experience values on a text line.
     */
    public int getLargeDigitWidth() {
        int digitId = _game.assets.ids[50];
        return _game.sprites.widths[digitId];
    }

    public int getDigitHeight() {
        int digitId = _game.battle.digitSprite;
        return _game.sprites.heights[digitId];
    }

    public int getLargeDigitHeight() {
        int digitId = _game.assets.ids[50];
        return _game.sprites.heights[digitId];
    }

    /**
     * 绘制数字图中的分隔符（第11帧），返回宽度
     */
    public int drawIcon(int x, int y) {
        // Frame 11 of the digit sprite serves as the separator, after the digit frames 1 to 10.
        // The sprite width is returned so callers can advance x.
        int digitId = _game.battle.digitSprite;
        _game.drawSprite(null, _game.battle.digitSprite, 11, x, y, 0, 0);
        return _game.sprites.widths[digitId];
    }

    public int drawLargeIcon(int x, int y) {
        int digitId = _game.assets.ids[50];
        int digitFrame = digitId;
        _game.drawSprite(null, digitId, 11, x, y, 0, 0);
        return _game.sprites.widths[digitFrame];
    }

    /**
     * 用数字图绘制数值，可带前置图标
     * align为0时从x向右排列，否则以x为右端向左排列；返回绘制宽度
     */
    public int drawDigits(int iconId, int x, int y, int value, int align, boolean large) {
        // iconFrame stays -1 when no icon is given, and every icon access below is guarded by
        // iconId >= 0.
        int iconFrame = -1;
        int digitId;
        if (large) {
            digitId = _game.assets.ids[50];
        } else {
            digitId = _game.battle.digitSprite;
        }
        int digitFrame = digitId;
        int curX = x;
        int digitY = y;
        int totalW = 0;
        if (iconId >= 0) {
            iconFrame = iconId;
            digitY += _game.sprites.heights[iconFrame] - _game.sprites.heights[iconFrame] >> 1;
        }
        // With align 0, x is the left edge. The icon comes first, followed by a 2-pixel gap, and
        // then the digits.
        if (align == 0) {
            if (iconId >= 0) {
                _game.drawAnimation(null, iconId, _game.animFrame % _game.sprites.frameCounts[iconFrame] + 1, curX, y, 0, 0);
                curX += _game.sprites.widths[iconFrame] + 2;
                totalW += _game.sprites.widths[iconFrame] + 2;
            }
            // 先移到最低位的位置，再从右向左绘制
            int rest = value;
            // This loop counts the extra digits so drawing can start at the rightmost position.
            // For 305 with 6-pixel digits it runs twice, so the ones digit goes at x + 14, then 0
            // at x + 7 and 3 at x, and the call returns 21.
            while (rest >= 10) {
                rest /= 10;
                curX += _game.sprites.widths[digitFrame] + 1;
            }
            // Digit d is drawn as frame d + 1. Zero still draws one "0" because the exit test
            // comes after drawing. A negative value skips the loop entirely and returns only the
            // icon width.
            while (value >= 0) {
                int digit = value % 10;
                _game.drawSprite(null, digitId, digit + 1, curX, digitY, 0, 0);
                totalW += _game.sprites.widths[digitFrame] + 1;
                value /= 10;
                if (value == 0) {
                    return totalW;
                }
                curX -= _game.sprites.widths[digitFrame] + 1;
            }
            return totalW;
        }
        // Any nonzero align makes x the right edge. Each digit moves left by its width, is drawn,
        // then one more pixel of gap is taken. For 305 with 6-pixel digits at x = 100 this draws 5
        // at 94, 0 at 87 and 3 at 80, and returns 21.
        while (value >= 0) {
            int digit = value % 10;
            curX -= _game.sprites.widths[digitFrame];
            _game.drawSprite(null, digitId, digit + 1, curX, digitY, 0, 0);
            curX--;
            totalW += _game.sprites.widths[digitFrame] + 1;
            value /= 10;
            if (value == 0) {
                break;
            }
        }
        // The icon goes left of the leading digit with one pixel of gap. As in the left-aligned
        // branch, it is drawn at the original y.
        if (iconId >= 0) {
            int iconX = curX - (_game.sprites.widths[iconFrame] + 1);
            _game.drawAnimation(null, iconId, _game.animFrame % _game.sprites.frameCounts[iconFrame] + 1, iconX, y, 0, 0);
            totalW += _game.sprites.widths[iconFrame] + 1;
        }
        return totalW;
    }

    /**
     * 把屏幕缓冲整屏画出
     */
    public void drawScreenBuffer() {
        // Without a tint buffer nothing is drawn. The buffer is read with a scan length of
        // screenWidth and processAlpha true, so it must hold at least screenWidth times
        // screenHeight ARGB pixels, and their alpha bytes blend over the scene.
        if (_game.tintBuffer == null) {
            return;
        }
        _game.setClipping(false);
        _game.graphics.drawRGB(_game.tintBuffer, 0, _game.screenWidth, 0, 0, _game.screenWidth, _game.screenHeight, true);
    }

    // ============================================================
    // 天气与转场
    // ============================================================

    /**
     * 绘制天气效果和转场效果
     * type小于0时使用当前的转场类型
     */
    public void drawTransition(int type) {
        // Weather 1 splits the screen into 4 by 2 cells and draws one short 1x4 stroke per cell at
        // a random offset each frame. The loops run one cell past both edges and start 10 pixels
        // up and left, so strokes also reach the borders. At 240x320 the cells are 60x160, giving
        // 6 columns by 4 rows, 24 strokes.
        if (_game.weather == 1) {
            _game.setClipping(false);
            int color = 0xFFFFFF;
            int offsetX = -10;
            int offsetY = -10;
            int cellW = _game.screenWidth >> 2;
            int cellH = _game.screenHeight >> 1;
            int lineW = 1;
            int lineH = 4;
            _game.setColor(color);
            for (int cy = 0; cy <= _game.screenHeight + cellH; cy += cellH) {
                for (int cx = 0; cx <= _game.screenWidth + cellW; cx += cellW) {
                    int lx = _game.random(cellW) + offsetX + cx;
                    int ly = _game.random(cellH) + offsetY + cy;
                    _game.drawLine(lx, ly, lx + lineW, ly + lineH);
                }
            }
        } else if (_game.weather == 2) {
            // Weather 2 uses an 8 by 8 grid with longer strokes, at least 2 by 3 pixels and
            // growing with the cell size. At 240x320 the cells are 30x40 and the strokes 3x10.
            _game.setClipping(false);
            int color = 0xFFFFFF;
            int offsetX = -10;
            int offsetY = -10;
            int cellW = _game.screenWidth >> 3;
            int cellH = _game.screenHeight >> 3;
            int lineW = Math.max(2, cellW >> 3);
            int lineH = Math.max(3, cellH >> 2);
            _game.setColor(color);
            for (int cy = 0; cy <= _game.screenHeight + cellH; cy += cellH) {
                for (int cx = 0; cx <= _game.screenWidth + cellW; cx += cellW) {
                    int lx = _game.random(cellW) + offsetX + cx;
                    int ly = _game.random(cellH) + offsetY + cy;
                    _game.drawLine(lx, ly, lx + lineW, ly + lineH);
                }
            }
            // 偶尔闪白屏
            if (_game.chance(1, 100)) {
                // When chance(1, 100) succeeds, the whole screen is filled with the white colour
                // still set for the strokes.
                _game.fillRect(0, 0, _game.screenWidth, _game.screenHeight);
            }
        }
        // A negative type means the stored transitionType is used instead. If that is negative
        // too, nothing more is drawn.
        if (type < 0) {
            type = _game.transitionType;
        }
        if (type >= 0) {
            switch (type) {
                case 0: {
                    // 由黑渐显
                    int alpha = Math.max(0, 255 - (_game.transitionStep << 5)) << 24 & ~0xffffff;
                    _game.setClipping(false);
                    // The alpha, 255 minus 32 per step, goes into the top byte over black RGB.
                    // Step 2 gives 0xBF000000, and from step 8 on the value is 0, fully
                    // transparent. A full-screen int array is allocated on every call, 76,800 ints
                    // at 240x320.
                    int[] pixels = new int[_game.screenWidth * _game.screenHeight];
                    for (int k = 0; k < pixels.length; k++) {
                        pixels[k] = alpha;
                    }
                    _game.graphics.drawRGB(pixels, 0, _game.screenWidth, 0, 0, _game.screenWidth, _game.screenHeight, true);
                    // The step grows by one per frame up to transitionSteps. Only a frame drawn
                    // after that value is reached clears transitionType, which ends the fade.
                    if (_game.transitionStep < _game.transitionSteps) {
                        _game.transitionStep++;
                        break;
                    }
                    _game.transitionType = -1;
                    break;
                }
                case 1: {
                    // 渐暗
                    int alpha = Math.min(255, _game.transitionStep << 5) << 24 & ~0xffffff;
                    _game.setClipping(false);
                    // Darkening is the reverse: 32 more alpha per step, capped at 255, so step 3
                    // gives 0x60000000. This case never clears transitionType, so the final
                    // darkness stays until the type is changed elsewhere.
                    int[] pixels = new int[_game.screenWidth * _game.screenHeight];
                    for (int k = 0; k < pixels.length; k++) {
                        pixels[k] = alpha;
                    }
                    _game.graphics.drawRGB(pixels, 0, _game.screenWidth, 0, 0, _game.screenWidth, _game.screenHeight, true);
                    if (_game.transitionStep < _game.transitionSteps) {
                        _game.transitionStep++;
                    }
                    break;
                }
                // Types 2, 3 and 7 draw nothing and end at once.
                case 2:
                    _game.transitionType = -1;
                    break;
                case 3:
                    _game.transitionType = -1;
                    break;
                // Types 4 and 8 draw nothing but keep transitionType, so they remain active until
                // it is changed elsewhere.
                case 4:
                case 8:
                    break;
                // Type 5 is a one-frame white flash. The step jumps to its maximum and the type is
                // cleared in the same frame.
                case 5:
                    _game.setClipping(false);
                    _game.setColor(0xFFFFFF);
                    _game.fillRect(0, 0, _game.screenWidth, _game.screenHeight);
                    _game.transitionStep = _game.transitionSteps;
                    _game.transitionType = -1;
                    break;
                case 6:
                    // Type 6 keeps its type and redraws "返回" at the bottom-left on every frame.
                    _game.drawOutlinedText("返回", 2, _game.screenHeight - _game.fontHeight - 2, 0xFFFFFF, 0);
                    break;
                case 7:
                    _game.transitionType = -1;
                    break;
                // Unknown types are cleared so they are not looked up again.
                default:
                    _game.transitionType = -1;
                    break;
            }
        }
    }

    // ============================================================
    // 浮动文本
    // ============================================================

    /**
     * 绘制浮动文本效果
     * 文本中含图标标记时，在标记处绘制图标并用粗体绘制其余文字
     * 文本在最后阶段逐渐变暗
     */
    public void drawFloatingTexts() {
        // Each entry advances one frame per call: it is drawn if fading, moved, aged, and removed
        // when spent. This method therefore drives the floating-text lifetimes, not just their
        // drawing.
        for (int i = 0; i < _game.floatingTexts.size(); i++) {
            FloatingText floatText = (FloatingText) _game.floatingTexts.elementAt(i);

            // 1. 渐暗颜色计算
            if (floatText.life < floatText.fadeTime) {
                // A text is drawn only while life is below fadeTime. The gap grows by one per
                // frame, and each channel darkens by 4 per step of gap, clamped at 0. For colour
                // 0xFFCC00 with fadeTime 30 and life 20 the gap is 10, each channel loses 40, and
                // the result is 0xD7A400.
                int fadeStart = floatText.fadeTime - floatText.life;
                int alphaValue = fadeStart << 2;

                int startColor = floatText.color;
                int startR = (startColor >> 16) & 0xFF;
                int startG = (startColor >> 8) & 0xFF;
                int startB = startColor & 0xFF;
                int endR = Math.max(startR - alphaValue, 0);
                int endG = Math.max(startG - alphaValue, 0);
                int endB = Math.max(startB - alphaValue, 0);
                int finalColor = (endR << 16) | (endG << 8) | endB;

                // A second colour starts at white and darkens by the same amount, giving 0xD7D7D7
                // in that example. Both colours are passed to drawOutlinedText.
                int startAlpha = 16777215;
                int alphaR = Math.max(((startAlpha >> 16) & 0xFF) - alphaValue, 0);
                int alphaG = Math.max(((startAlpha >> 8) & 0xFF) - alphaValue, 0);
                int alphaB = Math.max((startAlpha & 0xFF) - alphaValue, 0);
                int alphaColor = (alphaR << 16) | (alphaG << 8) | alphaB;

                // 2. 解析图标标记并绘制
                String displayText = floatText.text;
                int xPos = floatText.x;
                String atkTag = _game.iconTag;
                // Only the first occurrence of iconTag is handled; any later occurrences stay in
                // the text.
                int atkTagIndex = displayText.indexOf(atkTag);

                if (atkTagIndex >= 0) {
                    int aIconId = _game.assets.ids[69];
                    int aFrameIdx = aIconId;

                    // 图标按标记宽度居中
                    int aIconWidth = _game.sprites.widths[aFrameIdx];
                    // The icon from asset slot 69 takes the tag's place, centred within the tag's
                    // pixel width and within the font height.
                    int aIconX = xPos + ((_game.font.stringWidth(atkTag) - aIconWidth) >> 1);
                    int aIconY = floatText.y + ((_game.fontHeight - _game.sprites.heights[aFrameIdx]) >> 1);

                    _game.drawAnimation(null, aIconId, (_game.frame % _game.sprites.frameCounts[aFrameIdx]) + 1,
                            aIconX, aIconY, 0, 0);

                    // 去掉标记后的文本
                    String cleanText = displayText.substring(0, atkTagIndex) +
                            displayText.substring(atkTagIndex + _game.iconTag.length());

                    // The text minus the tag, including anything that came before the tag, starts
                    // right after the icon in the bold font. The normal font is restored
                    // afterwards so later drawing is unaffected.
                    int textStartX = aIconX + aIconWidth;
                    _game.graphics.setFont(_game.boldFont);
                    _game.drawOutlinedText(cleanText, textStartX, floatText.y, alphaColor, finalColor);
                    _game.graphics.setFont(_game.font);

                } else {
                    // 普通文本绘制
                    _game.drawOutlinedText(displayText, xPos, floatText.y, alphaColor, finalColor);
                }
            }

            // 3. 移动效果
            if (floatText.motion == 0) {
                // Motion 0 rises one pixel per frame; entries with any other motion value stay in
                // place.
                floatText.y--; // 向上移动
            }
            floatText.life--;

            // 4. 生命周期管理
            if (floatText.life <= 0) {
                // Removing an entry shifts the next one into slot i, so i is stepped back to avoid
                // skipping it.
                _game.floatingTexts.removeElementAt(i);
                i--;
            } else {
                // The same object is stored back; its fields were already changed in place.
                _game.floatingTexts.setElementAt(floatText, i);
            }
        }
    }

    // ============================================================
    // 商城面板
    // ============================================================

    /**
     * 绘制商城面板：分页标签、商品列表、商品说明以及购买相关的对话框
     */
    public void drawPanels() {
        int screenW = _game.screenWidth;
        int screenH = _game.screenHeight;
        // The panel widens by half of any screen width above 176, so 240 pixels gives 32 extra and
        // a 202-pixel panel. Screens taller than 300 pixels show 5 rows instead of 3.
        int extraWidth = Math.max(0, (screenW - 176) >> 1);
        int maxShowItems = 3;
        if (_game.screenHeight > 300) {
            maxShowItems = 5;
        }

        // Each row is one font height plus 6 pixels of padding.
        int lineHeight = _game.fontHeight + 6;

        // 所需资源，缺少时不绘制
        int iconSlotId = _game.assets.ids[8];
        // If any of the five required asset ids is missing, the method returns before the slide
        // step, so shopX keeps its value.
        if (iconSlotId < 0) return;
        int upArrowId = _game.assets.ids[45];
        if (upArrowId < 0) return;
        int downArrowId = _game.assets.ids[46];
        if (downArrowId < 0) return;
        int minusArrowId = _game.assets.ids[47];
        if (minusArrowId < 0) return;
        int plusArrowId = _game.assets.ids[48];
        if (plusArrowId < 0) return;

        int panelW = 170 + extraWidth;
        int panelBottomY = screenH - (screenH >> 4);

        // 滑入/滑出
        int slideX = screenW >> 2;
        // Modes 7, 19, 20, 28 and 29 and phases 9 to 13 are the shop states. In them the panel
        // slides in by a quarter screen per frame and snaps to the centred position; in any other
        // state it slides out until a full panel width is off the left. At 240 pixels with a
        // 202-pixel panel the path is -202, -142, -82, -22, then 38 snapped to 19.
        if (_game.mode != 7 && _game.mode != 28 && _game.mode != 19 &&
                _game.mode != 20 && _game.mode != 29 &&
                _game.phase != 9 && _game.phase != 12 && _game.phase != 10 &&
                _game.phase != 11 && _game.phase != 13) {
            if (_game.shopX <= -panelW) {
                return;
            }
            _game.shopX -= Math.max(1, slideX);
        } else {
            int targetX = (screenW - panelW) >> 1;
            if (_game.shopX < targetX) {
                _game.shopX += Math.max(1, slideX);
            } else if (_game.shopX > targetX) {
                _game.shopX = targetX;
            }
        }

        int currentPanelX = _game.shopX;
        // H - panelBottomY equals H >> 4, and half of that is usually below 25, so the floor
        // applies. For example, 640 gives 40, halved to 20, then raised to 25. Screens 300 pixels
        // tall or less use y = 5.
        int currentPanelY = Math.max(25, (screenH - panelBottomY) >> 1);
        if (_game.screenHeight <= 300) {
            currentPanelY = 5;
        }

        // 分页标签
        int tabX = currentPanelX;
        int tab0Id;
        // The first two tabs appear only when tabMax is positive. Each tab picks its highlighted
        // or normal sprite and pushes the next one right by its width. The last tab is always
        // drawn and is highlighted when tab equals tabMax.
        if (_game.tab == 0 && _game.tabMax > 0) {
            tab0Id = _game.assets.ids[70];
        } else {
            tab0Id = _game.assets.ids[71];
        }
        if (_game.tabMax > 0) {
            _game.drawAnimation(null, tab0Id, (_game.animFrame % _game.sprites.frameCounts[tab0Id]) + 1,
                    tabX, currentPanelY, 0, 0);
            tabX += _game.sprites.widths[tab0Id];
        }

        int tab1Id;
        if (_game.tab == 1) {
            tab1Id = _game.assets.ids[8];
        } else {
            tab1Id = _game.assets.ids[25];
        }
        if (_game.tabMax > 0) {
            _game.drawAnimation(null, tab1Id, (_game.animFrame % _game.sprites.frameCounts[tab1Id]) + 1,
                    tabX, currentPanelY, 0, 0);
            tabX += _game.sprites.widths[tab1Id];
        }

        int tab2Id;
        if (_game.tab == _game.tabMax) {
            tab2Id = _game.assets.ids[18];
        } else {
            tab2Id = _game.assets.ids[27];
        }
        _game.drawAnimation(null, tab2Id, (_game.animFrame % _game.sprites.frameCounts[tab2Id]) + 1,
                tabX, currentPanelY, 0, 0);

        int itemScreenY = currentPanelY + (_game.sprites.heights[tab2Id] + 1);
        _game.setClipping(false);

        // 获取当前分页的商品列表
        int[] items = null;
        // With no tab bar, or on tab 2, the list comes from getIdList. Tab 0 uses getBaseIds and
        // tab 1 uses getIds.
        if (_game.tabMax != 0 && _game.tab != 2) {
            if (_game.tab == 0) {
                items = _game.getBaseIds();
            } else if (_game.tab == 1) {
                items = _game.getIds();
            }
        } else {
            items = _game.getIdList();
        }

        // 滚动区域
        boolean hasMoreBelow = false;
        // The window is centred on cursorPos and pulled back at the end, as in the battle lists,
        // but the row count is fixed. With fewer items than rows the start goes negative and is
        // clamped to 0 below. For example, 2 items, 3 rows and cursor 1 give 0 - 1 = -1.
        int scrollTop = Math.max(0, _game.cursorPos - (maxShowItems >> 1));
        int scrollEnd = scrollTop + maxShowItems;
        if (scrollEnd >= items.length) {
            scrollTop -= scrollEnd - items.length;
        } else {
            hasMoreBelow = true;
        }

        if (scrollTop <= 0) {
            scrollTop = 0;
        } else {
            // 上箭头
            _game.drawAnimation(null, upArrowId, (_game.frame % _game.sprites.frameCounts[upArrowId]) + 1,
                    currentPanelX + panelW - _game.sprites.widths[upArrowId],
                    itemScreenY - _game.sprites.heights[upArrowId], 0, 0);
        }

        int priceId = _game.assets.ids[49];

        for (int i = 0; i < maxShowItems; i++) {
            int itemId = -1;
            // Rows past the end of the list keep itemId -1 and draw only their background.
            if (scrollTop + i < items.length) {
                itemId = items[scrollTop + i];
            }
            int rowX = currentPanelX;

            // 行背景
            _game.setClipping(false);
            if (_game.cursorPos == scrollTop + i) {
                // The cursor row uses the highlight box in mode 7 or phase 9 and the selected box
                // in every other state.
                if (_game.mode != 7 && _game.phase != 9) {
                    _game.drawSelectedBox(rowX, itemScreenY, panelW, lineHeight);
                } else {
                    _game.drawHighlightBox(rowX, itemScreenY, panelW, lineHeight);
                }
            } else {
                _game.drawLightBox(rowX, itemScreenY, panelW, lineHeight);
            }

            if (itemId >= 0) {
                // 商品图标
                int itmTypeIcon = _game.getItemIcon(itemId);
                if (itmTypeIcon >= 0) {
                    _game.drawAnimation(null, itmTypeIcon, (_game.frame % _game.sprites.frameCounts[itmTypeIcon]) + 1,
                            rowX, itemScreenY + ((lineHeight - _game.sprites.heights[itmTypeIcon]) >> 1), 0, 0);
                }

                // 商品名称
                _game.setClipping(false);
                if (_game.cursorPos == scrollTop + i) {
                    _game.setColor(0xFFFFFF);
                } else {
                    _game.setColor(_game.textColor);
                }
                // Names start after the width of the asset slot 8 sprite, so they line up whether
                // or not an item has an icon.
                _game.drawString(_game.items.names[itemId].toString(),
                        rowX + _game.sprites.widths[iconSlotId] + 1,
                        itemScreenY + ((lineHeight - _game.fontHeight) >> 1), 20);

                // 价格，从行右端向左排列
                int statusX = rowX + (panelW - 6);
                // Prices are laid out from 6 pixels inside the row's right edge. Tab 0 with a tab
                // bar draws "元" one font height in from there, with the price drawn at the same x
                // using align 1.
                if (_game.tab == 0 && _game.tabMax > 0) {
                    statusX -= _game.fontHeight;
                    _game.drawString("元", statusX, itemScreenY + ((lineHeight - _game.fontHeight) >> 1), 20);
                    _game.drawNumber(-1, statusX, itemScreenY + ((lineHeight - _game.numberHeight()) >> 1),
                            _game.items.prices[itemId], 1);
                }
                // Tab 1 draws the itemTable cost with the icon from slot 72. drawNumberRight's
                // result is treated as the drawn width, and the token item's name goes further
                // left by that width plus two font heights.
                if (_game.tab == 1) {
                    int tagImgId = _game.assets.ids[72];
                    int priceY = itemScreenY + ((lineHeight - _game.numberHeight()) >> 1);
                    int priceW = _game.drawNumberRight(tagImgId, false, statusX, priceY, _game.itemTable.costs[itemId], 1);
                    statusX -= priceW + (_game.fontHeight << 1);
                    _game.drawOutlinedText(_game.items.names[_game.items.tokenItem].toString(), statusX,
                            itemScreenY + ((lineHeight - _game.fontHeight) >> 1), 0, 0xFFFFFF);
                }
                // The last tab shows the price with the slot 49 icon. When tabMax is 0, tab 0 is
                // also the last tab and takes this branch.
                if (_game.tab == _game.tabMax) {
                    _game.drawNumberRight(priceId, false, statusX, itemScreenY + ((lineHeight - _game.getAscent()) >> 1),
                            _game.items.prices[itemId], 1);
                }
            }
            itemScreenY += lineHeight;
        }

        // 商品说明
        int descItemId = items[_game.cursorPos];
        int descX = currentPanelX;
        itemScreenY += 2;
        // The description area starts 2 pixels below the last row, and the down arrow is placed at
        // that same y.
        int downArrowY = itemScreenY;
        if (_game.cursorPos >= 0 && _game.cursorPos < items.length) {
            _game.items.describe(_game, descItemId);
            // drawWrappedLines is limited to the height left above the bottom font line. Its
            // result is added to itemScreenY as the height used.
            itemScreenY += _game.drawWrappedLines(_game.items.description, descX, itemScreenY,
                    panelW, screenH - itemScreenY - _game.fontHeight, 1);
        }

        if (hasMoreBelow) {
            // 下箭头
            _game.drawAnimation(null, downArrowId, (_game.frame % _game.sprites.frameCounts[downArrowId]) + 1,
                    currentPanelX + panelW - _game.sprites.widths[downArrowId], downArrowY, 0, 0);
        }

        _game.isGrass(currentPanelX + panelW - 1, itemScreenY + 1);

        // 选择购买数量
        if (_game.mode == 28 || _game.phase == 12) {
            // The quantity dialog (mode 28 or phase 12) is a centred box one font height narrower
            // than the panel and six font heights tall.
            int reformW = panelW - _game.fontHeight;
            int reformH = (_game.fontHeight << 2) + (_game.fontHeight << 1);
            int reformX = (screenW - reformW) >> 1;
            int reformY = (screenH - reformH) >> 1;
            _game.setClipping(false);
            _game.drawDialogBox(reformX, reformY, reformW, reformH);

            // 购买数量
            String qtyLabelText = "购买数量";
            _game.setColor(0);
            int qtyLabelX = reformX + _game.fontHeight;
            int qtyLabelY = reformY + _game.fontHeight;
            _game.drawString(qtyLabelText, qtyLabelX, qtyLabelY, 20);
            int minusX = qtyLabelX + (_game.font.stringWidth(qtyLabelText) + 2);

            // -按钮
            if (_game.multiple > 1) {
                // The minus button appears only above quantity 1. qtyFrameA advances one frame per
                // draw, then stays on the sprite's last frame.
                _game.drawAnimation(null, minusArrowId, _game.qtyFrameA, minusX,
                        qtyLabelY + ((_game.fontHeight - _game.sprites.heights[minusArrowId]) >> 1), 0, 0);
                if (_game.qtyFrameA < _game.sprites.frameCounts[minusArrowId]) {
                    _game.qtyFrameA++;
                }
            }

            // 数量显示
            int qtyDisplayX = minusX + (_game.sprites.widths[minusArrowId] + 1);
            // drawNumber's result is added to x, so the plus button follows the quantity digits
            // after one more pixel.
            int qtyValX = qtyDisplayX + _game.drawNumber(-1, qtyDisplayX,
                    qtyLabelY + ((_game.fontHeight - _game.getAscent()) >> 1), _game.multiple, 0);
            qtyValX++;

            // +按钮
            if (_game.multiple < _game.maxMultiple) {
                // The plus button appears only below maxMultiple. qtyFrameB advances per draw
                // until it reaches a fixed cap and is held there.
                _game.drawAnimation(null, plusArrowId, _game.qtyFrameB, qtyValX,
                        qtyLabelY + ((_game.fontHeight - _game.sprites.heights[plusArrowId]) >> 1), 0, 0);
                if (_game.qtyFrameB < _game.sprites.frameCounts[minusArrowId]) {
                    _game.qtyFrameB++;
                } else {
                    _game.qtyFrameB = _game.sprites.frameCounts[minusArrowId];
                }
            }

            // 总价显示
            int totalX = ((screenW - reformW) >> 1) + _game.fontHeight;
            // The subtotal line sits one and a half font heights below the quantity line, and the
            // balance line one font height below that. The balance shown is getCurrentItemCount
            // minus totalCost.
            int totalY = qtyLabelY + (_game.fontHeight + (_game.fontHeight >> 1));
            String totalPriceText = "小计金额";
            _game.setColor(0);
            _game.setClipping(false);
            _game.drawString(totalPriceText, totalX, totalY, 20);
            int totalValueX = totalX + _game.font.stringWidth(totalPriceText);
            _game.drawNumber(priceId, totalValueX,
                    totalY + ((_game.fontHeight - _game.getAscent()) >> 1), _game.totalCost, 0);

            // 剩余金钱
            int moneyX = ((screenW - reformW) >> 1) + _game.fontHeight;
            int moneyY = totalY + _game.fontHeight;
            String moneyText = "金钱余额";
            _game.setClipping(false);
            _game.setColor(0);
            _game.drawString(moneyText, moneyX, moneyY, 20);
            int moneyValueX = moneyX + _game.font.stringWidth(moneyText);
            _game.drawNumber(priceId, moneyValueX,
                    moneyY + ((_game.fontHeight - _game.getAscent()) >> 1), _game.getCurrentItemCount() - _game.totalCost, 0);
        }

        // 标题
        if (_game.screenHeight <= 300) {
            // Short screens get a caption at the top, and taller ones a tab title over the panel
            // at y 5. It is drawn after the rows so it stays visible over them.
            _game.drawCaption((currentPanelX + panelW) >> 1, 2, "商城");
        } else {
            _game.drawTabTitle(currentPanelX, 5, panelW, "商城");
        }

        // 购买确认
        if (_game.mode == 19 || _game.phase == 10) {
            // Tab 0 with a tab bar hands off to a prompt. With paymentMode the generic purchase
            // text is replaced for cursor positions 2, 6 and 9, where expMultiplier << 2 is four
            // times the current multiplier, so 2 becomes 8.
            if (_game.tab < _game.tabMax && _game.tab == 0) {
                if (_game.paymentMode) {
                    String promptText = "您是否要购买:" + _game.items.names[descItemId].toString();
                    if (_game.cursorPos == 2) {
                        promptText = "您是否要购买4倍经验?当前经验倍数为" + _game.expMultiplier
                                + ",购买后经验倍数为" + (_game.expMultiplier << 2) + ".";
                    } else if (_game.cursorPos == 6) {
                        promptText = "您是否要购买立刻升10级?";
                    } else if (_game.cursorPos == 9) {
                        promptText = "您是否要购买无敌作弊组合?当前经验倍数为" + _game.expMultiplier
                                + ",购买后经验倍数为" + (_game.expMultiplier << 2) + ".";
                    }
                    _game.showPaymentPrompt(promptText, _game.items.prices[descItemId]);
                } else {
                    _game.showRequiredItem(_game.items.names[descItemId].toString());
                }
            } else {
                // On other tabs a dialog five font heights tall shows the name, the quantity and a
                // centred question. The quantity line reuses the name's x so both start in the
                // same column.
                int detailW = panelW - _game.fontHeight;
                int detailH = _game.fontHeight + (_game.fontHeight << 2);
                int detailX = (screenW - detailW) >> 1;
                int detailY = (screenH - detailH) >> 1;
                _game.setClipping(false);
                _game.drawDialogBox(detailX, detailY, detailW, detailH);

                // 商品名称
                String itemName = "名称:" + _game.items.names[descItemId];
                _game.setColor(0);
                int nameX = detailX + ((detailW - _game.font.stringWidth(itemName)) >> 1);
                int nameY = detailY + _game.fontHeight;
                _game.drawString(itemName, nameX, nameY, 20);

                // 数量
                String countStr = "数量:" + _game.multiple;
                int countY = nameY + (_game.fontHeight + 2);
                _game.drawString(countStr, nameX, countY, 20);

                // 确认提示
                String confirmText = "确定购买吗？";
                int confirmY = countY + (_game.fontHeight + 4);
                _game.drawString(confirmText, (screenW - _game.font.stringWidth(confirmText)) >> 1, confirmY, 20);
            }
        }

        // 购买结果提示
        if (_game.mode == 20 || _game.phase == 11) {
            // The result dialog (mode 20 or phase 11) defaults to a two-line shortage message for
            // the gold item, whose second line is blank.
            String eqName = _game.items.names[_game.items.tokenItem].toString();

            String[] menuItems = new String[2];
            menuItems[0] = _game.items.names[_game.items.goldItem] + "不足";
            menuItems[1] = "";

            int menuW = panelW;
            int menuH = ((_game.fontHeight + 2) << 1) + _game.fontHeight + 2;
            int menuX = (screenW - menuW) >> 1;
            int menuY = (screenH - menuH) >> 1;

            // Tab 0 with a tab bar uses three lines, so the box grows by one line: the success
            // text, whose wording depends on paymentMode, followed by a gift of the token item.
            // Tab 1 reports too few tokens and where to buy them.
            if (_game.tab == 0 && _game.tab < _game.tabMax) {
                menuItems = new String[3];
                menuItems[0] = "物品已获得！请及时存档";
                if (_game.paymentMode) {
                    menuItems[0] = "购买成功！请及时存档";
                }
                menuItems[1] = "赠送一个" + eqName;
                menuItems[2] = "（用于兑换神兵）";
                menuH += _game.fontHeight + 2;
            } else if (_game.tab == 1) {
                menuItems[0] = eqName + "不足";
                menuItems[1] = "(首页可购买" + eqName + ")";
            }

            _game.setClipping(false);
            _game.drawDialogBox(menuX, menuY, menuW, menuH);
            _game.setColor(0);

            // Each line first moves down by one font height plus 2, so the first line lies one
            // step below the box top.
            for (int i = 0; i < menuItems.length; i++) {
                menuY += _game.fontHeight + 2;
                _game.drawString(menuItems[i],
                        menuX + ((menuW - _game.font.stringWidth(menuItems[i])) >> 1),
                        menuY, 20);
            }
        }

        // 已拥有提示
        if (_game.mode == 29 || _game.phase == 13) {
            String[] reformuText = new String[2];
            reformuText[0] = "您已经拥有该物品";
            reformuText[1] = "请到物品栏查看";

            // The item is always taken from getBaseIds at cursorPos, whichever tab is open.
            int descId = _game.getBaseIds()[_game.cursorPos];

            // The item is matched by its exact display name. If it is already owned the once-only
            // message appears; otherwise a level-cap message appears.
            if (_game.items.names[descId].equals("立刻升10级")) {
                if (_game.getItemCount(descId) > 0) {
                    reformuText[0] = "已获得立刻升10级，";
                    if (_game.paymentMode) {
                        reformuText[1] = "本项只能购买一次。";
                    } else {
                        reformuText[1] = "本项只能获得一次。";
                    }
                } else {
                    reformuText[0] = "您的等级已经到达";
                    reformuText[1] = "该职业的上限！";
                }
            } else {
                reformuText[0] = "已获得" + _game.items.names[descId] + "，";
                if (_game.paymentMode) {
                    reformuText[1] = "本项只能购买一次。";
                } else {
                    reformuText[1] = "本项只能获得一次。";
                }
            }

            int reformW = panelW - _game.fontHeight;
            // The height fits the two text lines plus two spare font heights and 4 pixels.
            int reformH = 4 + _game.fontHeight * (reformuText.length + 2);
            int reformX = (screenW - reformW) >> 1;
            int reformY = (screenH - reformH) >> 1;

            _game.setClipping(false);
            _game.drawDialogBox(reformX, reformY, reformW, reformH);
            _game.setColor(0);

            // 绘制所有提示行
            for (int i = 0; i < reformuText.length; i++) {
                reformY += _game.fontHeight + 2;
                _game.drawString(reformuText[i],
                        reformX + ((reformW - _game.font.stringWidth(reformuText[i])) >> 1),
                        reformY, 20);
            }
        }
    }

    /**
     * 统计上场的我方单位数
     */
    public int countActiveUnits() {
        // Only party slots are counted, and any non-negative member counts, so -1 and other
        // negative ids are excluded.
        int count = 0;
        for (int i = 0; i < _game.battle.partySize; i++) {
            if (_game.battle.members[i] >= 0) {
                count++;
            }
        }
        return count;
    }

    /**
     * 绘制战斗结算面板
     * 失败时只显示图像；胜利时依次显示经验与金钱、获得道具、升级提示
     */
    public void drawRewardPanel() {
        int panelImgIdx;
        // roundResult true selects the victory sprite. A missing sprite for the given result skips
        // the panel and its slide step entirely.
        if (_game.roundResult) {
            panelImgIdx = _game.battle.victorySprite;
        } else {
            panelImgIdx = _game.battle.defeatSprite;
        }

        if (panelImgIdx < 0) return;

        int imgW = _game.sprites.frameWidth(panelImgIdx);
        int imgH = _game.sprites.frameHeight(panelImgIdx);
        // The panel is three quarters of the screen wide, 180 pixels at 240. contentH reserves the
        // sprite, one line per active member plus three more, and 30 pixels of margin.
        int slideMaxX = (_game.screenWidth >> 1) + (_game.screenWidth >> 2);
        int baseY = 10;

        int contentH = imgH + (_game.fontHeight + 2) * (countActiveUnits() + 3) + baseY * 3;
        int baseX = _game.screenWidth >> 2;

        // 滑入/滑出
        if (_game.phase == 8) {
            // During phase 8 the panel slides in by a quarter screen per frame and snaps to
            // centre, x 30 at 240 pixels. In other phases it slides out by at least 2 pixels per
            // frame until fully off the left, then stops drawing.
            int targetX = (_game.screenWidth - slideMaxX) >> 1;
            if (_game.rewardPanelX < targetX) {
                _game.rewardPanelX += Math.max(1, baseX);
            } else if (_game.rewardPanelX > targetX) {
                _game.rewardPanelX = targetX;
            }
        } else {
            if (_game.rewardPanelX <= -slideMaxX) {
                return;
            }
            _game.rewardPanelX -= Math.max(2, baseX);
        }

        int slideX = _game.rewardPanelX;
        int slideY = (_game.screenHeight - contentH) >> 1;

        // A defeat shows only the sprite, centred in a light box twice the sprite's height.
        if (!_game.roundResult) {
            int boxX = slideX;
            int boxY = slideY;
            int boxH = imgH << 1;
            _game.setClipping(false);
            _game.drawLightBox(boxX, boxY, slideMaxX, boxH);
            _game.drawSprite(null, panelImgIdx,
                    (_game.animFrame % _game.sprites.frameCounts[panelImgIdx]) + 1,
                    boxX + ((slideMaxX - imgW) >> 1),
                    boxY + ((boxH - imgH) >> 1),
                    0, 0);
        } else if (_game.rewardItemCursor == 0 && _game.scrollTarget == 0) {
            // 经验与金钱
            int boxX = slideX;
            int boxY = slideY;
            _game.setClipping(false);
            // Victory has three pages. With rewardItemCursor and scrollTarget both 0, the
            // experience and gold page shows; with only scrollTarget 0, the item page; otherwise
            // the level-up page.
            _game.drawDialogBox(boxX, boxY, slideMaxX, contentH);
            _game.drawSprite(null, panelImgIdx,
                    (_game.animFrame % _game.sprites.frameCounts[panelImgIdx]) + 1,
                    boxX + ((slideMaxX - imgW) >> 1), boxY + baseY, 0, 0);
            int labelY = boxY + (imgH + baseY);
            _game.setClipping(false);
            _game.setColor(0);

            String gainLabel = "获得经验:";
            String gainLabel2 = "获得" + _game.items.names[_game.items.goldItem] + ":";

            // Multipliers above 1 are appended to their labels, for example "(4倍)".
            if (_game.expMultiplier > 1) {
                gainLabel = gainLabel + "(" + _game.expMultiplier + "倍)";
            }
            if (_game.goldMultiplier > 1) {
                gainLabel2 = gainLabel2 + "(" + _game.goldMultiplier + "倍)";
            }

            int labelX = boxX + 8;
            labelY += 8;
            _game.drawOutlinedText(gainLabel, labelX, labelY, 0, 0xFCAF09);
            // Names are indented one character width past the label, or two on screens wider than
            // 176 pixels.
            int textLineW = labelX + _game.charWidth;
            if (_game.screenWidth > 176) {
                textLineW += _game.charWidth;
            }

            // 每个队员获得的经验
            for (int i = 0; i < _game.battle.partySize; i++) {
                if (_game.battle.members[i] >= 0) {
                    int exgainNpcId = _game.battle.members[i];
                    String expNpcName = _game.characters.names[exgainNpcId];
                    labelY += _game.fontHeight + 2;

                    int statusTxtColor = 0xFFFFFF;
                    if (i == 1) {
                        statusTxtColor = 0xFFFFFF;
                    }

                    // 数值过长时整体左移
                    int nameShift = 0;
                    // Stat 14 is shown as each member's experience gain. Above 999999, that is
                    // seven digits or more, the name and number move one font height left.
                    if (_game.battle.stats[i][14] > 999999) {
                        nameShift -= _game.fontHeight;
                    }

                    _game.drawOutlinedText(expNpcName, textLineW + nameShift - _game.charWidth, labelY,
                            0, statusTxtColor);
                    // The experience value uses large digits, centred vertically on the text line
                    // and starting 2 pixels after the name.
                    int expX = textLineW + nameShift + _game.textWidth(expNpcName) + 2;
                    int expY = labelY + ((_game.fontHeight - getLargeDigitHeight()) >> 1);
                    drawNumberWithIcon(-1, expX, expY, _game.battle.stats[i][14], 0);
                }
            }

            // 获得的金钱
            int goldX = slideX + 8;
            int goldY = labelY + (_game.fontHeight + baseY);
            _game.drawOutlinedText(gainLabel2, goldX, goldY, _game.textColor, 0xFCAF09);
            int goldValueX = goldX + (_game.fontHeight << 1);
            // The gold total goes one line below its label, two font heights in, with the icon
            // taken from state.stateA[49].
            drawNumberWithIcon(_game.state.stateA[49], goldValueX, goldY + (_game.fontHeight + 2), _game.goldTotal, 0);
        } else if (_game.scrollTarget == 0) {
            // 获得道具（分页显示）
            _game.setClipping(false);
            int itemPanelW = 0;
            int itemPanelH = _game.fontHeight + 16;
            int itemsToShow = Math.max(0, _game.rewardItemCursor - _game.rewardItemsPerPage);
            for (int n = 0; n < _game.rewardItemsPerPage && itemsToShow < _game.logLines.size(); itemsToShow++, n++) {
                String itemGetStr = (String) _game.logLines.elementAt(itemsToShow);
                int itemGetTxtW = _game.textWidth(itemGetStr) + (_game.fontHeight << 1);
                if (itemPanelW < itemGetTxtW) {
                    itemPanelW = itemGetTxtW;
                }
                itemPanelH += _game.fontHeight + 2;
            }

            int itemPanelX = (_game.screenWidth - itemPanelW) >> 1;
            int itemPanelY = (_game.screenHeight - itemPanelH) >> 1;

            _game.setClipping(false);
            _game.drawDialogBox(itemPanelX, itemPanelY, itemPanelW, itemPanelH);
            _game.setColor(0);

            // 标题
            String titleText = "获得道具:";
            itemPanelX += 8;
            itemPanelY += 8;
            _game.drawOutlinedText(titleText, itemPanelX, itemPanelY, 0, 0xFCAF09);
            int itemTextX = itemPanelX + _game.fontHeight;

            // This loop must start at the same index as the measuring loop so the drawn lines
            // match the box size.
            int lineIdx = Math.max(0, _game.rewardItemCursor - _game.rewardItemsPerPage);
            for (int n = 0; n < _game.rewardItemsPerPage && lineIdx < _game.logLines.size(); lineIdx++, n++) {
                String itemGetStr = (String) _game.logLines.elementAt(lineIdx);
                itemPanelY += _game.fontHeight + 2;
                _game.drawOutlinedText(itemGetStr, itemTextX, itemPanelY, 0, 0xFFFFFF);
            }

            // 还有更多时显示向下图标
            int itemExitIconId = _game.assets.ids[67];
            if (itemExitIconId < 0) return;
            int itemExitIconFrame = itemExitIconId;
            // The more-lines icon shows while entries remain past rewardItemCursor +
            // rewardItemsPerPage. A missing icon asset ends the method just before this, which is
            // its last step.
            if (_game.rewardItemCursor + _game.rewardItemsPerPage < _game.logLines.size()) {
                _game.drawSprite(null, itemExitIconId,
                        (_game.animFrame % _game.sprites.frameCounts[itemExitIconFrame]) + 1,
                        itemTextX + slideMaxX - _game.sprites.widths[itemExitIconFrame] - 12,
                        itemPanelY,
                        0, 0);
            }
        } else {
            // 升级提示
            int levelupBoxH = 0;
            int groupCount = 0;
            // The first pass counts members whose stat 13 differs from maxStats' stat 13. The box
            // height comes from the last such member's level-up sprite, and with no such member
            // nothing is drawn.
            for (int i = 0; i < _game.battle.partySize; i++) {
                if (_game.battle.members[i] >= 0) {
                    if (_game.battle.stats[i][13] != _game.battle.maxStats[i][13]) {
                        groupCount++;
                        int levelupIconImgSrc = _game.battle.members[i];
                        int levelupIconIdx = _game.characters.levelUpSprites[levelupIconImgSrc];
                        levelupBoxH = _game.sprites.heights[levelupIconIdx] + 10;
                    }
                }
            }
            if (groupCount == 0) {
                return;
            }

            // The groups are centred vertically as a block. With a 40-pixel box, a 16-pixel font
            // and two members, each group takes 104 pixels and the first starts at (320 - 208) / 2
            // = 56 on a 320-pixel screen, never above y 2.
            int panelW2 = Math.min(_game.screenWidth - (_game.screenWidth >> 3), slideMaxX + 40);
            int groupH = levelupBoxH + (_game.fontHeight << 2);
            int panelY3 = Math.max(2, (_game.screenHeight - groupH * groupCount) >> 1);

            for (int i = 0; i < _game.battle.partySize; i++) {
                if (_game.battle.members[i] < 0) continue;
                if (_game.battle.stats[i][13] == _game.battle.maxStats[i][13]) continue;

                int charLevelUpImgSrc = _game.battle.members[i];
                int levelupImgIdx = _game.characters.levelUpSprites[charLevelUpImgSrc];
                // A member with no level-up sprite stops the whole page, so members after it are
                // left out.
                if (levelupImgIdx < 0) return;

                int boxH = _game.sprites.heights[levelupImgIdx] + 10;
                int groupX2 = (_game.screenWidth - panelW2) >> 1;

                _game.setClipping(false);
                _game.drawDialogBox(groupX2, panelY3, panelW2, boxH);

                // 升级标题：图标 + 文字，整体居中
                String levelUpText = "提升至" + _game.battle.stats[i][13] + "级";
                // The icon and the text are centred together across the panel, with 4 pixels
                // between them.
                int levelUpTextW = _game.sprites.widths[levelupImgIdx] + _game.textWidth(levelUpText);
                int levelupImgX3 = groupX2 + ((panelW2 - levelUpTextW) >> 1);
                _game.drawSprite(null, levelupImgIdx,
                        (_game.frame % _game.sprites.frameCounts[levelupImgIdx]) + 1,
                        levelupImgX3, panelY3 + 5, 0, 0);
                _game.drawOutlinedText(levelUpText, levelupImgX3 + _game.sprites.widths[levelupImgIdx] + 4,
                        panelY3 + ((boxH - _game.fontHeight) >> 1), 0, 0xFFFFFF);
                panelY3 += boxH;

                // 新习得的技能，最多显示4行
                int groupItemCount = _game.battle.learnedSkills[i].size();
                if (groupItemCount > 0) {
                    // The box holds at most 4 lines. The first three skills are named, and a
                    // fourth or later skill is replaced by a single "many skills" line, after
                    // which the loop stops.
                    int itemH = Math.min(4, groupItemCount) * _game.fontHeight + 6;
                    int itemX2 = slideX + ((slideMaxX - panelW2) >> 1);
                    _game.setClipping(false);
                    _game.drawDialogBox(itemX2, panelY3, panelW2, itemH);
                    panelY3 += 3;

                    for (int j = 0; j < _game.battle.learnedSkills[i].size(); j++) {
                        int getItemId = ((Integer) _game.battle.learnedSkills[i].elementAt(j)).intValue();
                        // findNpcRecord resolves each learned skill id to the record whose name is
                        // shown.
                        String getItemName = "习得技能:" + _game.findNpcRecord(getItemId).name;
                        if (j == 3) {
                            getItemName = "习得很多技能 ……";
                        }
                        _game.drawOutlinedText(getItemName, itemX2 + ((panelW2 - _game.textWidth(getItemName)) >> 1),
                                panelY3, 0, 0xFFFFFF);
                        if (j == 3) break;
                        panelY3 += _game.fontHeight;
                    }
                    panelY3 += 3;
                }

                panelY3 += 5;
            }
        }
    }

    /**
     * 居中文本标签（带背景图）
     */
    public void drawCenteredLabel(int x, int y, String txt) {
        // The background comes from asset slot 3, and nothing is drawn when it is missing. The
        // text is centred on that sprite.
        int imgId = _game.assets.ids[3];
        if (imgId < 0) return;
        int imgFrame = imgId;
        _game.drawAnimation(null, imgId, (_game.animFrame % _game.sprites.frameCounts[imgFrame]) + 1, x, y, 0, 0);
        int textX = x + ((_game.sprites.widths[imgFrame] - _game.textWidth(txt)) >> 1);
        int textY = y + ((_game.sprites.heights[imgFrame] - _game.fontHeight) >> 1);
        _game.drawOutlinedText(txt, textX, textY, 0, 0xFFFFFF);
    }

    /**
     * 绘制左下角软键图标
     */
    public void drawTopIcon() {
        // The size and frame count come from battle.leftKeySprite, while units.leftKeyIcon is the
        // sprite actually drawn. It is anchored to the bottom-left corner.
        int topFrame = _game.battle.leftKeySprite;
        int topY = _game.screenHeight - _game.sprites.heights[topFrame];
        _game.drawAnimation(null, _game.units.leftKeyIcon, (_game.frame % _game.sprites.frameCounts[topFrame]) + 1, 0, topY, 0, 0);
    }

    /**
     * 绘制右下角软键图标
     */
    public void drawBottomIcon() {
        // Like drawTopIcon, but anchored to the bottom-right corner using battle.rightKeySprite's
        // size.
        int bottomId = _game.battle.rightKeySprite;
        int bottomX = _game.screenWidth - _game.sprites.widths[bottomId];
        int bottomY = _game.screenHeight - _game.sprites.heights[bottomId];
        _game.drawAnimation(null, _game.units.rightKeyIcon, (_game.frame % _game.sprites.frameCounts[bottomId]) + 1, bottomX, bottomY, 0, 0);
    }

    // ============================================================
    // 软键
    // ============================================================

    /**
     * 根据菜单状态和战斗状态绘制底部软键图标
     */
    public void drawActionButtons() {
        if (_game.menuSoftKeys) {
            // Mode 11 shows "炼制" in place of the left key only when every slot from 0 through
            // pickMax, inclusive, holds a non-negative id. The right key is drawn either way.
            if (_game.mode == 11) {
                // 所有槽位都已放入时显示"炼制"
                boolean allValid = true;
                for (int k = 0; k <= _game.pickMax; k++) {
                    if (_game.pickedIds[k] < 0) {
                        allValid = false;
                        break;
                    }
                }
                if (allValid) {
                    drawCenteredLabel(0, _game.screenHeight - 24, "炼制");
                } else {
                    drawTopIcon();
                }
                drawBottomIcon();
            }

            // Mode 19 on tab 0 with a tab bar draws no keys. That is the same state in which
            // drawPanels shows a payment or required-item prompt. In every other case mode 19
            // falls through and draws both keys.
            switch (_game.mode) {
                case 19:
                    if (_game.tab < _game.tabMax && _game.tab == 0) {
                        break;
                    }
                    // 否则与下列状态相同
                case 2: case 4: case 5: case 6: case 7: case 8: case 9:
                case 10: case 12: case 13: case 14: case 15: case 16: case 17:
                case 18: case 20: case 21: case 22: case 23: case 24: case 26:
                case 27: case 28: case 29:
                    drawTopIcon();
                    drawBottomIcon();
                    break;

                // Mode 3 shows only the right key.
                case 3:
                    drawBottomIcon();
                    break;

                default:
                    break;
            }
        }

        if (_game.battleSoftKeys) {
            // Battle soft keys show both keys in phases 2 to 8. In shop phases 9 to 13 they show
            // both too, except on tab 0 with a tab bar. Any other phase returns without keys,
            // which ends the method because key drawing is its last step.
            switch (_game.phase) {
                case 2: case 3: case 4: case 5: case 6: case 7: case 8:
                    break;

                case 9: case 10: case 11: case 12: case 13:
                    if (_game.tab < _game.tabMax && _game.tab == 0) {
                        return;
                    }
                    break;

                default:
                    return;
            }
            drawTopIcon();
            drawBottomIcon();
        }
    }

    /**
     * 显示全体复活提示
     */
    public void showRevivePrompt() {
        // The prompt appears only when retryFlag is 1. In paymentMode the text includes
        // revivePrice, which is also passed as the amount. Otherwise a fixed text goes to
        // showSmsPrompt.
        if (_game.retryFlag == 1) {
            if (_game.paymentMode) {
                int cost = _game.revivePrice;
                String promptText = "是否花费" + cost + "元全体复活?";
                _game.showPaymentPrompt(promptText, cost);
            } else {
                _game.showSmsPrompt("是否全体复活?点“确认”参与示例娱乐平台即可实现，短信费1元/条，共1条，合计1元(不含通信费)。已成功发送短信0条，还需发送短信1条。客服000-00000000。");
            }
        }
    }
}
