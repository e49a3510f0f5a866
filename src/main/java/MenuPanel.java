/**
 * Draws the game's menu screens each frame, using state held on a shared GameScreen: a centered
 * text in mode 1, and in modes 2 to 29 a tiled background, eight sliding panels (tabs, status,
 * equipment, items, archive, shop, job change, forge) and the softkey icons. Each panel keeps its
 * own x position in a GameScreen field and moves it by a quarter of the screen width on every
 * call. It moves toward a centered spot while game.mode selects it (the shop also checks
 * game.phase), and leftward off screen otherwise, so a panel keeps sliding out after the mode
 * changes. Sprite ids are read from game.state.stateA and used both as drawAnimation ids and as
 * indexes into game.tiles widths, heights and frameCounts. render is the entry point, and each
 * call advances every slide by one step.
 */
public final class MenuPanel {
    /**
     * Shared screen object: it supplies the screen size, font metrics, tile metrics, the current
     * mode and all menu data, and it holds the scroll fields that the panels below move on each
     * call.
     */
    GameScreen game;

    public MenuPanel(GameScreen game) {
        this.game = game;
    }

    /**
     * Mode 1 shows only the loading text, modes 2 through 29 draw the full menu, and any other
     * mode draws nothing. The background is drawn first and the footer last, so the softkey icons
     * lie on top of the panels.
     */
    public final void render() {
        switch (game.mode) {
            case 1:
                drawLoading();
                break;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
                drawBackground();
                drawScreen();
                drawFooter();
                break;
            default:
                break;
        }
    }

    public void drawLoading() {
        String text = "载入中";
        // Shift binds more loosely than subtraction, so `w - textWidth >> 1` means (w - textWidth)
        // / 2. For example, on a 240-pixel screen a 36-pixel text starts at x = 102. The same
        // grouping holds for every centering expression in this class.
        game.drawCenteredText(text, game.screenWidth - game.font.stringWidth(text) >> 1, game.screenHeight - game.fontHeight >> 1, 0, 16777215);
    }

    /**
     * Fills the whole screen with copies of the sprite whose id is in stateA[1]. A negative id
     * leaves the background undrawn.
     */
    public void drawBackground() {
        int[] stateIds = game.state.stateA;
        GameState state = game.state;
        int backgroundId = stateIds[1];
        if (backgroundId >= 0) {
            int spriteId = backgroundId;

            // The loops step by the sprite's own width and height, so the last column and row may
            // hang past the screen edge. Both sizes must be positive, or the loops never advance.
            for (int x = 0; x < game.screenWidth; x += game.tiles.widths[spriteId]) {
                for (int y = 0; y < game.screenHeight; y += game.tiles.heights[spriteId]) {
                    // `frame % frameCounts + 1` cycles through frames 1 to frameCount. For
                    // example, with 4 frames and frame 10 it draws frame 3. Every animated sprite
                    // in this class uses this formula.
                    game.drawAnimation(null, backgroundId, game.frame % game.tiles.frameCounts[spriteId] + 1, x, y, 0, 0);
                }
            }

        }
    }

    /**
     * All eight panels are called for every menu mode, and each one decides for itself whether to
     * slide in, slide out, or return early once it is off screen. Panels called later are painted
     * over panels called earlier.
     */
    public void drawScreen() {
        switch (game.mode) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
                drawTabs();
                drawStatus();
                drawEquipment();
                drawItems();
                drawArchive();
                drawShop();
                drawJobChange();
                drawForge();
        }
    }

    /**
     * Draws a vertical column of tab buttons. It slides in only in mode 2 and slides out in every
     * other mode.
     */
    public void drawTabs() {
        int selectedTab = game.menuIndex;
        int[] stateIds = game.state.stateA;
        GameState state = game.state;
        int tabIcon = stateIds[3];
        int tabIconIndex = tabIcon;
        int[] stateIds1 = game.state.stateA;
        GameState state1 = game.state;
        int selIcon = stateIds1[2];
        int selIconIndex = selIcon;
        // menuSize is the index of the last tab, so one is added to get the number of tabs. The
        // loop below also reads tabNames[i + 1], so the count must stay at or below 6.
        int tabCount = game.menuSize + 1;
        // The array is rebuilt on every call, so the label swap at index 5 below never carries
        // over into the next frame.
        String[] tabNames = new String[]{"商城", "装备", "物品", "存档", "状态", "转职", "炼制"};
        int stepX = game.screenWidth >> 2;
        // The target x centers the icon horizontally. For example, on a 240-pixel screen with an
        // 80-pixel icon the target is 80 and the step is 60. Starting from -80, tabScroll goes
        // -20, then 40, then 100, which the second check clamps back to 80 in the same call.
        if (game.mode == 2) {
            int maxX = game.screenWidth - game.tiles.widths[tabIconIndex] >> 1;
            if (game.tabScroll < maxX) {
                game.tabScroll += Math.max(1, stepX);
            }

            if (game.tabScroll > maxX) {
                game.tabScroll = maxX;
            }
        } else {
            // When leaving, tabScroll moves left by a quarter screen width per call. Once the
            // whole icon is off screen the method returns before drawing anything.
            if (game.tabScroll <= -game.tiles.widths[tabIconIndex]) {
                return;
            }

            game.tabScroll -= Math.max(1, stepX);
        }

        // Vertical gap between tabs: a quarter of the height above 208 pixels, shared among the
        // tabs, and never less than 1. For example, a 320-pixel screen with 6 tabs gives (112 >>
        // 2) / 6 = 4.
        int max = Math.max(1, (game.screenHeight - 208 >> 2) / tabCount);
        // Centers the whole column. With a 30-pixel icon and a gap of 4, six tabs take 204 pixels,
        // so on a 320-pixel screen startY is 58.
        int startY = game.screenHeight - (game.tiles.heights[tabIconIndex] + max) * tabCount >> 1;

        for (int i = 0; i < tabCount; ++i) {
            // When paymentMode is off, row 5 shows the label stored at index 6 instead of its own.
            if (i == 5 && !game.paymentMode) {
                tabNames[i] = tabNames[i + 1];
            }

            int iconId = tabIcon;
            int iconIdx = tabIconIndex;
            // The selected tab uses the sprite in stateA[2]; the others use stateA[3]. The index
            // into tiles is switched along with the id, so the size and frame count match the
            // sprite that is drawn.
            if (i == selectedTab) {
                iconId = selIcon;
                iconIdx = selIconIndex;
            }

            game.drawAnimation(null, iconId, game.frame % game.tiles.frameCounts[iconIdx] + 1, game.tabScroll, startY + i * (game.tiles.heights[iconIdx] + max), 0, 0);
            int shadow = 0;
            int unusedColor = 10921638;
            // Both branches center the label over the icon. The selected label goes through
            // drawCenteredText with the fixed color 16777215, while the others are drawn plainly
            // in normalColor.
            if (i == selectedTab) {
                game.drawCenteredText(tabNames[i], game.tabScroll + (game.tiles.widths[iconIdx] - game.font.stringWidth(tabNames[i]) >> 1), startY + i * (game.tiles.heights[iconIdx] + max) + (game.tiles.heights[iconIdx] - game.fontHeight >> 1), shadow, 16777215);
            } else {
                game.setClipping(false);
                game.setColor(game.normalColor);
                game.drawText(tabNames[i], game.tabScroll + (game.tiles.widths[iconIdx] - game.font.stringWidth(tabNames[i]) >> 1), startY + i * (game.tiles.heights[iconIdx] + max) + (game.tiles.heights[iconIdx] - game.fontHeight >> 1), 20);
            }
        }

    }

    public void drawStatus() {
        // Extra width beyond a 176-pixel baseline is split in half and added to the box. For
        // example, a 240-pixel screen gives maxX = 32 and boxW = 202.
        int maxX = Math.max(0, this.game.screenWidth - 176 >> 1);
        int maxY = Math.max(0, this.game.screenHeight - 208 >> 1);
        int boxW = 170 + maxX;
        int boxH = 208 + maxY;
        int stepX = this.game.screenWidth >> 2;
        // Slides in only in mode 3. Because the overshoot check is a separate if rather than an
        // else, a step past targetX is clamped in the same call. For example, with a width of 240
        // and boxW 202, the target is 19, and panelX goes -202, -142, -82, -22, 38, which is
        // clamped to 19.
        if (this.game.mode == 3) {
            int targetX = this.game.screenWidth - boxW >> 1;
            if (this.game.panelX < targetX) {
                this.game.panelX += Math.max(1, stepX);
            }

            if (this.game.panelX > targetX) {
                this.game.panelX = targetX;
            }
        } else {
            if (this.game.panelX <= -boxW) {
                return;
            }

            this.game.panelX -= Math.max(1, stepX);
        }

        int panelX = this.game.panelX;
        int panelY = this.game.screenHeight - boxH >> 1;
        // getActiveNpc maps the selected unit to a row of npcTable. A negative result means there
        // is no unit, and nothing further is drawn. The npc row indexes npcTable, while
        // selectedIndex keeps indexing units.stats and units.baseStats.
        int npcSlot = this.game.getActiveNpc(this.game.selectedIndex);
        if (npcSlot < 0) {
            return;
        }

        int npcIndex = npcSlot;
        short protoId = this.game.npcTable.protoIds[npcIndex];
        GameScreen screen = this.game;
        int[] npcStats = this.game.units.stats[this.game.selectedIndex];
        GameScreen screen1 = this.game;
        // The prototype is looked up by protoId together with the unit's stats[13] value, the same
        // value that is later drawn beside the level icon and used to pick the experience
        // threshold.
        Settings settings = screen.findProto(protoId, npcStats[13]);
        if (protoId >= 0 && settings != null) {
            short spriteId = this.game.npcTable.spriteIds[npcIndex];
            if (spriteId < 0) {
                return;
            }

            short sprite = spriteId;
            int boxWidth = boxW;
            // The portrait strip is tall enough for the sprite plus a name line and 6 pixels. It
            // is at least 66 pixels, but no more than 3/8 of the screen height. For example, on a
            // 320-pixel screen with a 40-pixel sprite and a 12-pixel font, innerH is 58, the strip
            // is max(58, 66) = 66, and 66 is below the cap of 120.
            int innerH = this.game.tiles.heights[sprite] + this.game.fontHeight + 6;
            int barH = Math.min((this.game.screenHeight >> 1) - (this.game.screenHeight >> 3), Math.max(innerH, 66));
            this.game.setClipping(false);
            this.game.drawBrightBox(panelX, panelY, boxWidth, barH);
            this.game.drawAnimation(null, spriteId, this.game.frame % this.game.tiles.frameCounts[sprite] + 1, panelX + 4, panelY + barH - this.game.tiles.heights[sprite] - this.game.fontHeight, 0, 0);
            int iconX = panelX + 3;
            // The name bar sits 3 pixels above the bottom of the strip. The sprite above was drawn
            // so that its bottom meets the top of this bar.
            int iconY = panelY - 3 + barH - this.game.fontHeight;
            this.game.setColor(this.game.titleColor);
            this.game.setClipping(false);
            this.game.fillRect(iconX, iconY, boxWidth - 7, this.game.fontHeight);
            GameScreen screen2 = this.game;
            String npcName = this.game.npcTable.npcNames[npcIndex];
            iconX += 2;
            screen2.drawCenteredText(npcName, iconX, iconY, 0, 16777215);
            int[] stateIds = this.game.state.stateA;
            GameState state = this.game.state;
            int iconId = stateIds[34];
            if (iconId >= 0) {
                int iconIdx = iconId;
                // The icon from stateA[34] is placed 4 pixels after the name text, and the
                // stats[13] value follows it. drawNumber's return value is treated as the drawn
                // width.
                int textX = iconX + (4 + this.game.font.stringWidth(this.game.npcTable.npcNames[npcIndex]));
                this.game.drawAnimation(null, iconId, this.game.frame % this.game.tiles.frameCounts[iconIdx] + 1, textX, iconY + (this.game.fontHeight - this.game.tiles.heights[iconIdx] >> 1), 0, 0);
                int barX = textX + (2 + this.game.tiles.widths[iconIdx]);
                GameScreen screen3 = this.game;
                int barY = iconY + (this.game.fontHeight - this.game.getAscent() >> 1);
                int[] npcStats1 = this.game.units.stats[this.game.selectedIndex];
                GameScreen screen4 = this.game;
                int numX = barX + screen3.drawNumber(-1, barX, barY, npcStats1[13], 0);
            }

            int[] stateIds1 = this.game.state.stateA;
            GameState state1 = this.game.state;
            int goldIconId = stateIds1[33];
            if (goldIconId >= 0) {
                int goldIdx = goldIconId;
                // The width of the right-hand block: 6 pixels for each digit from getLevelDigits,
                // plus the icon width and 1. It is right-aligned 4 pixels inside the box.
                int goldW = this.game.getLevelDigits() * 6 + this.game.tiles.widths[goldIdx] + 1;
                int goldX = panelX + boxWidth - goldW - 4;
                int maxX2 = Math.max(this.game.getAscent(), this.game.tiles.heights[goldIdx]);
                int goldY = iconY + this.game.fontHeight - 7 - maxX2;
                this.game.drawAnimation(null, goldIconId, this.game.frame % this.game.tiles.frameCounts[goldIdx] + 1, goldX, goldY, 0, 0);
                int[] npcStatsMax = this.game.units.baseStats[this.game.selectedIndex];
                GameScreen screen5 = this.game;
                int statMax = npcStatsMax[14];
                this.game.drawNumber(-1, goldX + this.game.tiles.widths[goldIdx] + 2, goldY, statMax, 0);
                this.game.setClipping(false);
                this.game.setColor(0);
                this.game.fillRect(goldX, goldY + 2 + this.game.tiles.heights[goldIdx], goldW, 6);
                this.game.setColor(38923);
                // The fill scales baseStats[14] against the threshold for the current stats[13]
                // value, using an inner width of goldW - 2. For example, 150 out of a threshold of
                // 300 in a 40-pixel bar fills 19 pixels. stats[13] must be at least 1 for the
                // threshold index to be valid.
                int barFill = statMax * (goldW - 2) / this.game.units.levelThresholds[this.game.units.stats[this.game.selectedIndex][13] - 1];
                this.game.fillRect(goldX + 1, goldY + 3 + this.game.tiles.heights[goldIdx], barFill, 4);
            }

            this.game.setClipping(false);
            this.game.setColor(6316128);
            String expText = "经验倍数x" + this.game.expMultiplier;
            // The multiplier text is right-aligned 6 pixels from the box edge, one line above the
            // name bar.
            int expX = panelX + boxWidth - this.game.font.stringWidth(expText) - 6;
            this.game.drawText(expText, expX, iconY - this.game.fontHeight + 1, 20);
            int[] stateIds2 = this.game.state.stateA;
            GameState state2 = this.game.state;
            int prevIcon = stateIds2[47];
            // The two arrow sprites in stateA[47] and stateA[48] are required. If either id is
            // negative, the method returns and the stat rows and info box are not drawn.
            if (prevIcon < 0) {
                return;
            }

            int prevIdx = prevIcon;
            int[] stateIds3 = this.game.state.stateA;
            GameState state3 = this.game.state;
            int nextIcon = stateIds3[48];
            if (nextIcon < 0) {
                return;
            }

            int nextIdx = nextIcon;
            // The left arrow shows only when savedIndex can still decrease, and the right arrow
            // only when it is below maxIndex. Both are centered vertically on the portrait strip.
            if (this.game.savedIndex > 0) {
                this.game.drawAnimation(null, prevIcon, this.game.frame % this.game.tiles.frameCounts[prevIdx] + 1, panelX, panelY + (barH >> 1), 0, 0);
            }

            if (this.game.savedIndex < this.game.maxIndex) {
                this.game.drawAnimation(null, nextIcon, this.game.frame % this.game.tiles.frameCounts[nextIdx] + 1, panelX + boxWidth - this.game.tiles.widths[nextIdx], panelY + (barH >> 1), 0, 0);
            }

            int[] stateIds4 = this.game.state.stateA;
            GameState state4 = this.game.state;
            int barIconA = stateIds4[31];
            // The sprites in stateA[31] and stateA[32] are also required. Without them, the rows
            // and info box below are skipped.
            if (barIconA < 0) {
                return;
            }

            int barIdxA = barIconA;
            int[] stateIds5 = this.game.state.stateA;
            GameState state5 = this.game.state;
            int barIconB = stateIds5[32];
            if (barIconB < 0) {
                return;
            }

            int barIdxB = barIconB;
            // The stat strip is two text lines tall plus 14 pixels of padding.
            int rowW = (this.game.getAscent() << 1) + 14;
            int rowX = panelX;
            int rowY = panelY + barH;
            this.game.setClipping(false);
            this.game.drawBrightBox(rowX, rowY, boxW, rowW);
            // labelW is one line pitch: the larger of the font ascent and the icon height, plus 2.
            // The first row's baseline is at labelW and the second at 2 * labelW, both measured
            // from rowY + 5.
            int labelW = Math.max(this.game.getAscent(), this.game.tiles.heights[barIdxA]) + 2;
            // Both icons are right-aligned to the width of the icon in stateA[32], so the numbers
            // that follow start at the same x in both rows.
            this.game.drawAnimation(null, barIconA, this.game.frame % this.game.tiles.frameCounts[barIdxA] + 1, rowX + 5 + this.game.tiles.widths[barIdxB] - this.game.tiles.widths[barIdxA], rowY + 5 + labelW - this.game.tiles.heights[barIdxA], 0, 0);
            int[] statsA = this.game.units.stats[this.game.selectedIndex];
            GameScreen screen6 = this.game;
            int barAllA = statsA[0];
            int[] statsBonusA = this.game.units.baseStats[this.game.selectedIndex];
            GameScreen screen7 = this.game;
            int barBonusA = statsBonusA[0];
            int valueA = screen6.drawNumber(-1, rowX + 5 + this.game.tiles.widths[barIdxB], rowY + 5 + labelW - this.game.getAscent(), barAllA, 0);
            // Each row shows the current stat from stats, then a separator drawn by
            // drawNumberWidth, then the base stat from baseStats. The returned widths are added up
            // to place each part.
            int nextX = valueA + this.game.drawNumberWidth(rowX + 5 + this.game.tiles.widths[barIdxB] + valueA, rowY + 5 + labelW - this.game.getAscent());
            this.game.drawNumber(-1, rowX + 5 + this.game.tiles.widths[barIdxB] + nextX, rowY + 5 + labelW - this.game.getAscent(), barBonusA, 0);
            int labelH = labelW + labelW;
            this.game.drawAnimation(null, barIconB, this.game.frame % this.game.tiles.frameCounts[barIdxB] + 1, rowX + 5, rowY + 5 + labelH - this.game.tiles.heights[barIdxB], 0, 0);
            int[] statsB = this.game.units.stats[this.game.selectedIndex];
            GameScreen screen8 = this.game;
            int barAllB = statsB[1];
            int[] statsBonusB = this.game.units.baseStats[this.game.selectedIndex];
            GameScreen screen9 = this.game;
            int barBonusB = statsBonusB[1];
            int valueB = this.game.drawNumber(-1, rowX + 5 + this.game.tiles.widths[barIdxB], rowY + 5 + labelH - this.game.getAscent(), barAllB, 0);
            int nextY = valueB + this.game.drawNumberWidth(rowX + 5 + this.game.tiles.widths[barIdxB] + valueB, rowY + 5 + labelH - this.game.getAscent());
            this.game.drawNumber(-1, rowX + 5 + this.game.tiles.widths[barIdxB] + nextY, rowY + 5 + labelH - this.game.getAscent(), barBonusB, 0);
            // The info box fills whatever height remains under the portrait strip and the stat
            // strip. The -1 argument passes no item.
            this.game.drawInfoBox(panelX, panelY + barH + rowW, boxW, boxH - barH - rowW, -1);
            // Screens 300 pixels tall or less get a small caption at 61.8% of the box width.
            // Taller screens get a full tab title.
            if (this.game.screenHeight <= 300) {
                this.game.drawCaption(panelX + boxW * 618 / 1000, 1, "状态");
            } else {
                this.game.drawTabTitle(panelX, 5, boxW, "状态");
            }

        }
    }

    /**
     * Draws the equipment slot list. It slides in for modes 4, 9, 14, 15, 22 and 24, and it also
     * hosts the trait menu, the description, the item chooser and the warning popups that go with
     * those modes.
     */
    public void drawEquipment() {
        // subCount is the index of the last slot, so rowCount is the number of slots.
        int rowCount = this.game.subCount + 1;
        int maxX = Math.max(0, this.game.screenWidth - 176 >> 1);
        int maxY = Math.max(0, this.game.screenHeight - 208 >> 1);
        int boxW = 170;
        int rowH = this.game.fontHeight * rowCount;
        int rowStepH = this.game.fontHeight + 6;
        int[] stateIds = this.game.state.stateA;
        GameState state = this.game.state;
        // The slot sprite is needed only for its width, which offsets the slot names.
        int slotIcon = stateIds[8];
        if (slotIcon < 0) {
            return;
        }

        int slotIdx = slotIcon;
        // Box height is one row pitch (font height + 6) per slot, plus the same vertical margin
        // used elsewhere. Width is 170 plus the horizontal margin.
        int boxH = rowStepH * rowCount;
        boxW = boxW + maxX;
        boxH = boxH + maxY;
        int stepSize = this.game.screenWidth >> 2;
        // Any mode not in the list slides the panel out and returns once it is fully off screen.
        // The listed modes slide it toward the center, with the overshoot clamped in the same
        // call.
        if (this.game.mode != 4 && this.game.mode != 14 && this.game.mode != 15 && this.game.mode != 9 && this.game.mode != 22 && this.game.mode != 24) {
            if (this.game.charScrollX <= -boxW) {
                return;
            }

            this.game.charScrollX -= Math.max(1, stepSize);
        } else {
            int targetX = this.game.screenWidth - boxW >> 1;
            if (this.game.charScrollX < targetX) {
                this.game.charScrollX += Math.max(1, stepSize);
            }

            if (this.game.charScrollX > targetX) {
                this.game.charScrollX = targetX;
            }
        }

        // The character frame is half the box width minus 2. It starts just right of the left
        // arrow's width, so the two arrows sit on either side of it.
        int halfW = (boxW >> 1) - 2;
        int textY = 28;
        int slotH = 11;
        int baseX = this.game.charScrollX;
        int centerX = baseX + (boxW - halfW >> 1);
        int[] stateIds1 = this.game.state.stateA;
        GameState state1 = this.game.state;
        int leftIcon = stateIds1[47];
        if (leftIcon < 0) {
            return;
        }

        int leftIdx = leftIcon;
        int[] stateIds2 = this.game.state.stateA;
        GameState state2 = this.game.state;
        int rightIcon = stateIds2[48];
        if (rightIcon < 0) {
            return;
        }

        int rightIdx = rightIcon;
        int[] stateIds3 = this.game.state.stateA;
        GameState state3 = this.game.state;
        int itemIcon = stateIds3[45];
        if (itemIcon < 0) {
            return;
        }

        int itemIdx = itemIcon;
        int[] stateIds4 = this.game.state.stateA;
        GameState state4 = this.game.state;
        int itemIcon2 = stateIds4[46];
        if (itemIcon2 < 0) {
            return;
        }

        int itemIdx2 = itemIcon2;
        if (this.game.screenHeight <= 300) {
            this.game.drawCharFrame(baseX + this.game.tiles.widths[leftIdx], slotH, halfW, textY);
        } else {
            this.game.drawCharFrame(baseX + this.game.tiles.widths[leftIdx], slotH, halfW, textY);
        }

        int listY = slotH + textY;
        // Each arrow needs both a further index in that direction and a valid unit in
        // units.unitIds slot 0 or slot 1.
        if (this.game.savedIndex > 0 && this.game.units.unitIds[0] >= 0) {
            this.game.drawAnimation(null, leftIcon, this.game.frame % this.game.tiles.frameCounts[leftIdx] + 1, baseX, listY - textY + 3 + (textY - this.game.tiles.heights[leftIdx] >> 1), 0, 0);
        }

        if (this.game.savedIndex < this.game.maxIndex && this.game.units.unitIds[1] >= 0) {
            this.game.drawAnimation(null, rightIcon, this.game.frame % this.game.tiles.frameCounts[rightIdx] + 1, baseX + this.game.tiles.widths[leftIdx] + halfW, listY - textY + 3 + (textY - this.game.tiles.heights[rightIdx] >> 1), 0, 0);
        }

        this.game.setClipping(false);
        int listStart = 0;
        int listEnd = rowCount;
        // On screens 300 pixels tall or less, only a window of rows is shown. For example, with a
        // height of 208 and a 12-pixel font, visibleRows = 78 / 20 = 3. With 7 slots and subIndex
        // 4, listStart = min(4, 3) = 3 and listEnd = 6, so the selected row is the second one
        // visible.
        int visibleRows = (this.game.screenHeight - 130) / (this.game.fontHeight + 8);
        if (this.game.screenHeight <= 300) {
            listStart = Math.min(rowCount - visibleRows, Math.max(0, this.game.subIndex - 1));
            listEnd = Math.min(rowCount, listStart + visibleRows);
        }

        int rowIdx = listStart;

        int slotListId;
        int entryId;
        // Three passes walk the same window: row boxes, then names, then icons, so the text always
        // lands on top. slotListId and the later counter count the drawn rows from 0 to set y,
        // while the other index walks the slot numbers.
        for (slotListId = 0; rowIdx < listEnd; ++slotListId) {
            int rowX = baseX;
            int rowY = listY + 2 + rowStepH * slotListId;
            // The selected row uses the mid style only in mode 4, where the list itself has focus.
            // In the sub-modes it uses the dark style.
            if (this.game.subIndex == rowIdx) {
                if (this.game.mode == 4) {
                    this.game.drawMidBox(rowX, rowY, boxW, rowStepH);
                } else {
                    this.game.drawDarkBox(rowX, rowY, boxW, rowStepH);
                }
            } else {
                this.game.drawLightBox(rowX, rowY, boxW, rowStepH);
            }

            ++rowIdx;
        }

        // rowIdx is reused here to hold the npc row, which indexes npcTable.slots.
        rowIdx = this.game.getActiveNpc(this.game.selectedIndex);
        int listIdx = listStart;

        short entry;
        for (slotListId = 0; listIdx < listEnd; ++slotListId) {
            // A negative slot entry means nothing is equipped, and the name column then shows the
            // placeholder text.
            entry = this.game.npcTable.slots[rowIdx][listIdx];
            entryId = -1;
            if (entry >= 0) {
                entryId = entry;
            }

            int labelX = baseX + this.game.tiles.widths[slotIdx] + 30;
            int labelY = listY + 2 + rowStepH * slotListId + (rowStepH - this.game.fontHeight >> 1);
            if (this.game.subIndex == listIdx) {
                this.game.setColor(16777215);
            } else {
                this.game.setColor(this.game.normalColor);
            }

            if (entry < 0) {
                this.game.drawText("无", labelX, labelY, 20);
            } else {
                this.game.drawText(this.game.catalog.names[entryId].toString(), labelX, labelY, 20);
            }

            ++listIdx;
        }

        slotListId = 0;
        int iconRow = listStart;

        int iconNum;
        for (entry = 0; iconRow < listEnd; ++entry) {
            GameState state5 = this.game.state;
            // The stateA index for each slot icon starts at 8 + row, with 2 added for every row
            // after the first. When compactTabs is off, row 1 gets a further 4 and row 5 a further
            // 1. For example, row 0 → 8, row 1 → 11 (or 15), row 2 → 12, and row 5 → 15 (or 16).
            iconNum = 8 + iconRow;
            if (iconRow > 0) {
                iconNum += 2;
            }

            if (!this.game.compactTabs) {
                if (iconRow == 1) {
                    iconNum += 4;
                } else if (iconRow == 5) {
                    ++iconNum;
                }
            }

            entryId = this.game.state.stateA[iconNum];
            iconNum = entryId;
            // slotListId is reused to hold the icon y. After the loop it holds the last drawn
            // row's y, which places the down arrow below. If no row was drawn it stays 0.
            slotListId = listY + 2 + rowStepH * entry + (rowStepH - this.game.tiles.heights[iconNum] >> 1);
            this.game.drawAnimation(null, entryId, this.game.frame % this.game.tiles.frameCounts[iconNum] + 1, baseX, slotListId, 0, 0);
            ++iconRow;
        }

        iconNum = -1;
        // Only the item-choosing modes pass an item to the info box: the entry at sizeIndex in
        // subIndex's slot list. Otherwise the box gets -1.
        if (this.game.mode == 9 || this.game.mode == 22 || this.game.mode == 24) {
            int[] entries = this.game.slotItems(this.game.subIndex);
            if (entries.length > 0) {
                iconNum = entries[this.game.sizeIndex];
            }
        }

        this.game.drawInfoBox(baseX, this.game.screenHeight - 92, boxW, 90, iconNum);
        if (this.game.mode == 14) {
            int boxBigW = this.game.fontHeight << 3;
            // The popup is eight font-heights wide and holds actionMax + 1 rows of height
            // fontHeight + 2, plus 8 pixels of padding. For example, with actionMax 2 and a
            // 12-pixel font it is 36 + 4 + 8 = 48 pixels tall.
            int boxBigH = this.game.fontHeight * (this.game.actionMax + 1) + (this.game.actionMax << 1) + 8;
            int bigX = baseX + (boxW - boxBigW >> 1);
            int bigY = listY + (boxH - boxBigH >> 1);
            this.game.setClipping(false);
            this.game.drawBrightBox(bigX, bigY, boxBigW, boxBigH);

            for (int trait = 0; trait <= this.game.actionMax; ++trait) {
                if (this.game.actionIndex == trait) {
                    // Only the row at actionIndex gets a filled highlight behind its trait name.
                    this.game.setColor(this.game.getMaskedColor());
                    this.game.fillRect(bigX + 3, bigY + 4 + trait * (this.game.fontHeight + 2), boxBigW - 6, this.game.fontHeight + 1);
                }

                GameScreen screen = this.game;
                String traitName = screen.charTraitNames[trait];
                this.game.drawCenteredText(traitName, bigX + (boxBigW - this.game.font.stringWidth(traitName) >> 1), bigY + 5 + (this.game.fontHeight + 2) * trait, 1116937, 16777215);
            }
        }

        if (this.game.mode == 15) {
            entry = this.game.protos.slots[rowIdx][this.game.subIndex];
            entryId = entry;
            int textW = boxW - 20;
            // This is a rough count of characters per line, treating each character as fontHeight
            // wide. For example, boxW 202 gives textW 182 and 172 / 12 = 14 characters, so a
            // 40-character description takes (2 + 2) * 12 + 10 = 58 pixels and is centered in the
            // box.
            int linesW = (textW - 10) / this.game.fontHeight;
            this.game.catalog.describe(this.game, entry);
            int textH = (this.game.catalog.description.length() / linesW + 2) * this.game.fontHeight + 10;
            this.game.drawWrappedLines(this.game.catalog.description, baseX + (boxW - textW >> 1), listY + (boxH - textH >> 1), textW, 0, 1);
        }

        // The scroll arrows appear only when fewer than 7 rows fit.
        if (visibleRows < 7) {
            this.game.drawAnimation(null, itemIcon2, this.game.frame % this.game.tiles.frameCounts[itemIdx2] + 1, baseX + boxW - this.game.tiles.widths[itemIdx2], slotListId + rowStepH, 0, 0);
            this.game.drawAnimation(null, itemIcon, this.game.frame % this.game.tiles.frameCounts[itemIdx] + 1, baseX + boxW - this.game.tiles.widths[itemIdx], 11 + textY - this.game.tiles.heights[itemIdx], 0, 0);
        }

        if (this.game.mode == 9 || this.game.mode == 22 || this.game.mode == 24) {
            entryId = (this.game.fontHeight << 2) + (this.game.fontHeight << 1);
            // The item chooser for the selected slot is drawn at least 5 pixels from the left. It
            // is almost as wide as the screen and half the screen height.
            this.game.drawItemSlot(this.game.subIndex, this.game.sizeIndex, Math.min(5, baseX), listY, this.game.screenWidth - 10, this.game.screenHeight >> 1);
        }

        if (this.game.mode == 22) {
            this.game.drawPopup("等级不足", this.game.screenWidth >> 2, this.game.screenHeight - this.game.fontHeight - this.game.fontHeight >> 1, this.game.screenWidth >> 1);
        }

        if (this.game.mode == 24) {
            this.game.drawPopup("该职业无法装备", this.game.screenWidth >> 2, this.game.screenHeight - this.game.fontHeight - this.game.fontHeight >> 1, this.game.screenWidth >> 1);
        }

        // The caption sits at 61.8% of the box width. For example, a 202-pixel box puts it 124
        // pixels from baseX.
        this.game.drawCaption(baseX + boxW * 618 / 1000, 5, "装备");
    }

    /**
     * Draws the inventory list with four category icons, a scrolling item list and the selected
     * item's description. It slides in for modes 5, 10, 13, 23 and 25, which also add an action
     * popup, a party chooser or warnings.
     */
    public void drawItems() {
        int boxW = 170 + Math.max(0, this.game.screenWidth - 176 >> 1);
        int halfW = (boxW >> 1) - 2;
        int stepX = this.game.screenWidth >> 2;
        // Unlike the status panel, the overshoot clamp here is an else-if, so a step past targetX
        // is only corrected on the next call. For one frame the panel is drawn past its target.
        if (this.game.mode != 5 && this.game.mode != 10 && this.game.mode != 13 && this.game.mode != 23 && this.game.mode != 25) {
            if (this.game.itemsX <= -boxW) {
                return;
            }

            this.game.itemsX -= Math.max(1, stepX);
        } else {
            int targetX = this.game.screenWidth - boxW >> 1;
            if (this.game.itemsX < targetX) {
                this.game.itemsX += Math.max(1, stepX);
            } else if (this.game.itemsX > targetX) {
                this.game.itemsX = targetX;
            }
        }

        int[] itemList = this.game.listItemsByType(this.game.groupIndex);
        // The number of list rows is half the screen height divided by the row pitch plus 2. For
        // example, a height of 208 with a 12-pixel font gives 104 / 20 = 5. Screens taller than
        // 300 pixels always use 5.
        int visibleRows = (this.game.screenHeight >> 1) / (this.game.fontHeight + 8);
        if (this.game.screenHeight > 300) {
            visibleRows = 5;
        }

        int maxY = Math.max(0, this.game.screenHeight - 208 - (this.game.screenHeight - 208 >> 3));
        int rowH = 28;
        int slotH = this.game.fontHeight + 6;
        int[] stateIds = this.game.state.stateA;
        GameState state = this.game.state;
        int slotIcon = stateIds[8];
        if (slotIcon < 0) {
            return;
        }

        int slotIdx = slotIcon;
        int[] stateIds1 = this.game.state.stateA;
        GameState state1 = this.game.state;
        int tabIcon = stateIds1[45];
        if (tabIcon < 0) {
            return;
        }

        int tabIdx = tabIcon;
        int[] stateIds2 = this.game.state.stateA;
        GameState state2 = this.game.state;
        int tabIcon2 = stateIds2[46];
        if (tabIcon2 < 0) {
            return;
        }

        int tabIdx2 = tabIcon2;
        int textYOff = slotH - this.game.fontHeight >> 1;
        // The estimated height of the whole panel, used for the top margin below and to center the
        // mode 13 party box.
        int listYBase = rowH + slotH * (visibleRows + 1) + 1 + visibleRows + this.game.tiles.heights[tabIdx2] + maxY;
        int baseX = this.game.itemsX;
        int listH = 5;
        if (this.game.screenHeight > 300) {
            // On tall screens the top edge is centered from that estimate, but it never goes above
            // y = 30. Short screens use a fixed 5.
            listH = Math.max(30, this.game.screenHeight - listYBase >> 1);
        }

        GameState state3 = this.game.state;
        // Each category has a plain sprite index (25, 27, 26, 28). The category matching
        // groupIndex switches to its highlighted index (8, 18, 24, 23). Any other groupIndex
        // leaves all four plain.
        int idxA = 25;
        GameState state4 = this.game.state;
        int idxB = 27;
        GameState state5 = this.game.state;
        int idxC = 26;
        GameState state6 = this.game.state;
        int idxD = 28;
        switch (this.game.groupIndex) {
            case 0:
                GameState state7 = this.game.state;
                idxA = 8;
                break;
            case 1:
                GameState state8 = this.game.state;
                idxB = 18;
                break;
            case 2:
                GameState state9 = this.game.state;
                idxC = 24;
                break;
            case 3:
                GameState state10 = this.game.state;
                idxD = 23;
        }

        int iconA = this.game.state.stateA[idxA];
        int iconB = this.game.state.stateA[idxB];
        int iconC = this.game.state.stateA[idxC];
        int iconD = this.game.state.stateA[idxD];
        int idA = iconA;
        int idB = iconB;
        int idC = iconC;
        int idD = iconD;
        int itemX = baseX;
        int tabY = listH + 1;
        // The four category icons are laid out left to right, each placed right after the previous
        // one's width.
        this.game.drawAnimation(null, iconA, this.game.frame % this.game.tiles.frameCounts[idA] + 1, itemX, tabY, 0, 0);
        int x2 = itemX + this.game.tiles.widths[idA];
        this.game.drawAnimation(null, iconB, this.game.frame % this.game.tiles.frameCounts[idB] + 1, x2, tabY, 0, 0);
        int x3 = x2 + this.game.tiles.widths[idB];
        this.game.drawAnimation(null, iconC, this.game.frame % this.game.tiles.frameCounts[idC] + 1, x3, tabY, 0, 0);
        int x4 = x3 + this.game.tiles.widths[idC];
        this.game.drawAnimation(null, iconD, this.game.frame % this.game.tiles.frameCounts[idD] + 1, x4, tabY, 0, 0);
        int listY = listH + (this.game.tiles.heights[idD] + 2);
        int detailY = listY + visibleRows * (slotH + 1);
        int selItemId = -1;
        // The description is drawn only when itemIndex points into the current list. Otherwise
        // selItemId stays -1.
        if (this.game.itemIndex >= 0 && this.game.itemIndex < itemList.length) {
            selItemId = itemList[this.game.itemIndex];
        }

        if (selItemId >= 0) {
            int selItem = selItemId;
            this.game.catalog.describe(this.game, selItemId);
            // drawWrappedLines returns the height it used, and detailY moves down by that amount.
            // The height limit passed in is the room left above the bottom font line.
            detailY += this.game.drawWrappedLines(this.game.catalog.description, baseX, detailY, boxW, this.game.screenHeight - this.game.fontHeight - 4 - (listY + visibleRows * (slotH + 1)), 1);
        }

        this.game.isGrass(baseX + boxW - 1, detailY + 1);
        // Keeps the cursor in the middle of the window, then pulls the window back so it ends at
        // the list's end. For example, with 10 items, 5 rows and itemIndex 8: the window starts at
        // 6, ends at 11, and is pulled back to 5, showing items 5 to 9 with no down arrow. With
        // itemIndex 2 it starts at 0, and the down arrow is shown.
        int scrollMax = Math.max(0, this.game.itemIndex - (visibleRows >> 1));
        int scrollEnd = scrollMax + visibleRows;
        if (scrollEnd >= itemList.length) {
            scrollMax -= scrollEnd - itemList.length;
            int lengthUnused = itemList.length;
        } else {
            this.game.drawAnimation(null, tabIcon2, this.game.frame % this.game.tiles.frameCounts[tabIdx2] + 1, baseX + boxW - this.game.tiles.widths[tabIdx2], listY + visibleRows * slotH, 0, 0);
        }

        // A window start of 0 or less, including a negative start when the list is shorter than
        // the window, is set to 0 and hides the up arrow.
        if (scrollMax <= 0) {
            scrollMax = 0;
        } else {
            this.game.drawAnimation(null, tabIcon, this.game.frame % this.game.tiles.frameCounts[tabIdx] + 1, baseX + boxW - this.game.tiles.widths[tabIdx2], listY - this.game.tiles.heights[tabIdx], 0, 0);
        }

        for (int row = 0; row < visibleRows; ++row) {
            int entryA = -1;
            int entryB = -1;
            if (scrollMax + row < itemList.length) {
                entryA = itemList[scrollMax + row];
                entryB = entryA;
            }

            this.game.setClipping(false);
            int rowX = baseX;
            int rowY = listY + slotH * row;
            if (this.game.itemIndex == scrollMax + row) {
                if (this.game.mode == 5) {
                    this.game.drawMidBox(rowX, rowY, boxW, slotH);
                } else {
                    this.game.drawDarkBox(rowX, rowY, boxW, slotH);
                }
            } else {
                this.game.drawLightBox(rowX, rowY, boxW, slotH);
            }

            this.game.setClipping(false);
            if (this.game.itemIndex == scrollMax + row) {
                this.game.setColor(16777215);
            } else {
                this.game.setColor(this.game.normalColor);
            }

            // Rows past the end of the list are still drawn, with a placeholder name. Filled rows
            // show the name, the owned count near the right edge, and the item's icon if
            // getItemCount and getItemIcon provide one.
            if (entryB < 0) {
                this.game.drawText("（无）", rowX + this.game.tiles.widths[slotIdx] + 10, rowY + textYOff, 20);
            } else {
                this.game.drawText(this.game.catalog.names[entryB].toString(), rowX + this.game.tiles.widths[slotIdx] + 10, rowY + textYOff, 20);
                this.game.drawNumber(-1, rowX + boxW - this.game.fontHeight, rowY + (slotH - this.game.getAscent() >> 1), this.game.getItemCount(entryA), 1);
                int itemIconId = this.game.getItemIcon(entryA);
                if (itemIconId >= 0) {
                    int itemIdx = itemIconId;
                    this.game.drawAnimation(null, itemIconId, this.game.frame % this.game.tiles.frameCounts[itemIdx] + 1, rowX, rowY + (slotH - this.game.tiles.heights[itemIdx] >> 1), 0, 0);
                }
            }
        }

        int ezMode = this.game.mode;
        GameScreen screen = this.game;
        // The labeled block draws the item action popup in mode 10, or in mode 13 when kindMax is
        // not negative. Any other mode breaks out of the block before anything is drawn.
        label214: {
            if (ezMode != 10) {
                int mode1 = this.game.mode;
                GameScreen screen1 = this.game;
                if (mode1 != 13 || this.game.kindMax < 0) {
                    break label214;
                }
            }

            int boxBigW = this.game.fontHeight << 3;
            int boxBigH = this.game.fontHeight * (this.game.kindMax + 1) + (this.game.kindMax << 1) + 8;
            int bigX = baseX + (boxW - boxBigW >> 1);
            // The popup's top lines up with the selected row, so it opens beside the item being
            // acted on.
            int bigY = listY + (slotH + 1) * (this.game.itemIndex - scrollMax);
            this.game.setClipping(false);
            this.game.drawLightBox(bigX, bigY, boxBigW, boxBigH);

            for (int trait = 0; trait <= this.game.kindMax; ++trait) {
                if (this.game.kindIndex == trait) {
                    if (this.game.mode == 10) {
                        this.game.setColor(this.game.getMaskedColor());
                    } else {
                        this.game.setColor(this.game.traitColor);
                    }

                    this.game.fillRect(bigX + 3, bigY + 4 + trait * (this.game.fontHeight + 2), boxBigW - 6, this.game.fontHeight + 1);
                }

                GameScreen screen1 = this.game;
                // kinds maps each popup row to an index into itemTraitNames. The highlight color
                // is the masked color in mode 10 and traitColor otherwise.
                String traitName = screen1.itemTraitNames[this.game.kinds[trait]];
                this.game.drawCenteredText(traitName, bigX + (boxBigW - this.game.font.stringWidth(traitName) >> 1), bigY + 5 + (this.game.fontHeight + 2) * trait, 1116937, 16777215);
            }
        }

        int modeB = this.game.mode;
        GameScreen screen2 = this.game;
        if (modeB == 13) {
            // In mode 13 a party chooser is shown. Its row height comes from the tile height of
            // the npcTable.weaponIds entry for the first equipped member, and it lists bonusMax +
            // 1 rows.
            int slotCatalog = this.game.playerData.equipped[0];
            short slotItem = this.game.npcTable.weaponIds[slotCatalog];
            short slotSize = this.game.tiles.heights[slotItem];
            int slotW = this.game.fontHeight << 3;
            int slotH2 = (slotSize + 2) * (this.game.bonusMax + 1) + 8;
            int slotX = baseX + (boxW - slotW >> 1);
            int slotY = listY + (listYBase - slotH2 >> 1);
            this.game.setClipping(false);
            this.game.drawLightBox(slotX, slotY, slotW, slotH2);

            for (int slot = 0; slot <= this.game.bonusMax; ++slot) {
                // Slots with no active npc are skipped, but their row space is kept, so later rows
                // do not shift up.
                int slotNpc = this.game.getActiveNpc(slot);
                if (slotNpc >= 0) {
                    int slotNpcIdx = slotNpc;
                    if (this.game.bonusIndex == slot) {
                        this.game.setColor(this.game.getMaskedColor());
                        this.game.fillRect(slotX + 3, slotY + 4 + slot * (slotSize + 2), slotW - 6, slotSize + 2);
                    }

                    this.game.drawSlotRow(slot, slotX, slotY + 5 + slot * (slotSize + 2), slotW, slotSize);
                }
            }
        }

        int modeC = this.game.mode;
        GameScreen screen3 = this.game;
        if (modeC == 23) {
            this.game.drawPopup("等级不足", this.game.screenWidth >> 2, this.game.screenHeight - this.game.fontHeight - this.game.fontHeight >> 1, this.game.screenWidth >> 1);
        }

        int modeD = this.game.mode;
        GameScreen screen4 = this.game;
        if (modeD == 25) {
            this.game.drawPopup("该职业无法装备", this.game.screenWidth >> 2, this.game.screenHeight - this.game.fontHeight - this.game.fontHeight >> 1, this.game.screenWidth >> 1);
        }

        if (this.game.screenHeight <= 300) {
            // The short-screen caption is centered at half of (itemX + boxW).
            this.game.drawCaption(itemX + boxW >> 1, 2, "物品");
        } else {
            this.game.drawTabTitle(itemX, 5, boxW, "物品");
        }
    }

    /**
     * Draws the save-slot list and the save confirmation, result and failure messages for modes 6,
     * 12, 27 and 30.
     */
    public void drawArchive() {
        int boxW = 170;
        int maxX = Math.max(0, this.game.screenWidth - 176 >> 1);
        // Each slot is two text lines plus 10 pixels tall. For example, with a 12-pixel font it is
        // 28 + 10 = 38 pixels, and three slots with a 2-pixel gap take 120 pixels.
        int slotW = (this.game.fontHeight + 2 << 1) + 10;
        int slotCount = this.game.count6 + 1;
        int gap = 2;
        int totalH = (slotW + gap) * slotCount;
        int boxX = boxW + maxX;
        int stepX = this.game.screenWidth >> 2;
        if (this.game.mode != 6 && this.game.mode != 12 && this.game.mode != 27 && this.game.mode != 30) {
            if (this.game.archiveX <= -boxX) {
                return;
            }

            this.game.archiveX -= Math.max(1, stepX);
        } else {
            int targetX = this.game.screenWidth - boxX >> 1;
            if (this.game.archiveX < targetX) {
                this.game.archiveX += Math.max(1, stepX);
            } else if (this.game.archiveX > targetX) {
                this.game.archiveX = targetX;
            }
        }

        int archiveX = this.game.archiveX;
        // The slot stack is centered vertically on the screen.
        int startY = this.game.screenHeight - totalH >> 1;

        for (int i = 0; i < slotCount; ++i) {
            this.game.setClipping(false);
            int slotX = archiveX;
            int slotY = startY + (slotW + gap) * i;
            if (this.game.groupCursor == i) {
                this.game.drawMidBox(slotX, slotY, boxX, slotW);
            } else {
                this.game.drawLightBox(slotX, slotY, boxX, slotW);
            }

            if (this.game.groupCursor == i) {
                this.game.setColor(16777215);
            } else {
                this.game.setColor(this.game.normalColor);
            }

            this.game.setClipping(false);
            // A name without '[' is centered on one line. A name like "A[B]" is split before the
            // bracket: "A" goes on the top line and "[B]" below it, shifted left by half a font
            // height.
            int indexOfBracket = this.game.archiveNames[i].indexOf("[");
            if (indexOfBracket == -1) {
                this.game.drawText(this.game.archiveNames[i], slotX + (boxX - this.game.font.stringWidth(this.game.archiveNames[i]) >> 1), slotY + (slotW - this.game.fontHeight >> 1), 20);
            } else {
                String namePart = this.game.archiveNames[i].substring(0, indexOfBracket);
                String suffixPart = this.game.archiveNames[i].substring(indexOfBracket);
                this.game.drawText(namePart, slotX + (boxX - this.game.font.stringWidth(namePart) >> 1), slotY + 6, 20);
                this.game.drawText(suffixPart, slotX + (boxX - this.game.font.stringWidth(suffixPart) - this.game.fontHeight >> 1), slotY + this.game.fontHeight + 8, 20);
            }
        }

        if (this.game.mode == 12) {
            String saveText = "保存到存档";
            // The question gets a numeral suffix only for groupCursor 0, 1 or 2. Other cursor
            // values leave the text without one.
            if (this.game.groupCursor == 0) {
                saveText = saveText + "一";
            } else if (this.game.groupCursor == 1) {
                saveText = saveText + "二";
            } else if (this.game.groupCursor == 2) {
                saveText = saveText + "三";
            }

            String saveQ = saveText + "吗？";
            // The popup is 25 pixels wider than its text and centered on the screen, with its top
            // half a line above the middle.
            int popW = this.game.font.stringWidth(saveQ) + 25;
            this.game.drawPopup(saveQ, this.game.screenWidth - popW >> 1, this.game.screenHeight - (this.game.fontHeight << 1) >> 1, popW);
        }

        if (this.game.mode == 27) {
            String savedText = "成功保存到存档";
            if (this.game.groupCursor == 0) {
                savedText = savedText + "一";
            } else if (this.game.groupCursor == 1) {
                savedText = savedText + "二";
            } else if (this.game.groupCursor == 2) {
                savedText = savedText + "三";
            }

            String savedExcl = savedText + "！";
            int popW = this.game.font.stringWidth(savedExcl) + 25;
            this.game.drawPopup(savedExcl, this.game.screenWidth - popW >> 1, this.game.screenHeight - (this.game.fontHeight << 1) >> 1, popW);
        } else if (this.game.mode == 30) {
            // Mode 30 shows three hint lines through drawHints instead of a sized popup.
            String[] hints = new String[]{"保存失败！", "存储空间已满，请先清", "理出存储空间后再保存。"};
            this.game.drawHints(hints);
        }

        this.game.drawTabTitle(archiveX, 5, boxX, "存档");
    }

    /**
     * Draws the shop: category icons, a scrolling list with prices, the description, and the
     * quantity, confirm, result and already-owned dialogs. It is driven by game.mode and also by
     * game.phase.
     */
    public void drawShop() {
        int maxX = Math.max(0, this.game.screenWidth - 176 >> 1);
        // The same row count rule as the item list: half the screen height divided by the row
        // pitch, or 5 rows on screens taller than 300 pixels.
        int rowCount = (this.game.screenHeight >> 1) / (this.game.fontHeight + 8);
        if (this.game.screenHeight > 300) {
            rowCount = 5;
        }

        int rowH = this.game.fontHeight + 6;
        int rowH2 = this.game.fontHeight + 6;
        int[] stateIds = this.game.state.stateA;
        GameState state = this.game.state;
        int slotIcon = stateIds[8];
        if (slotIcon < 0) {
            return;
        }

        int slotIdx = slotIcon;
        int[] stateIds1 = this.game.state.stateA;
        GameState state1 = this.game.state;
        int tabIcon = stateIds1[45];
        if (tabIcon < 0) {
            return;
        }

        int tabIdx = tabIcon;
        int[] stateIds2 = this.game.state.stateA;
        GameState state2 = this.game.state;
        int tabIcon2 = stateIds2[46];
        if (tabIcon2 < 0) {
            return;
        }

        int tabIdx2 = tabIcon2;
        int[] stateIds3 = this.game.state.stateA;
        GameState state3 = this.game.state;
        int tabIcon3 = stateIds3[47];
        if (tabIcon3 < 0) {
            return;
        }

        int tabIdx3 = tabIcon3;
        int[] stateIds4 = this.game.state.stateA;
        GameState state4 = this.game.state;
        int tabIcon4 = stateIds4[48];
        if (tabIcon4 < 0) {
            return;
        }

        int tabIdx4 = tabIcon4;
        int headerX = 170;
        // listH is the screen height minus 1/16 of it, so the top margin below works out to half
        // of that sixteenth, but never less than 25.
        int listH = this.game.screenHeight - (this.game.screenHeight >> 4);
        int boxW = headerX + maxX;
        int listW = listH - 0;
        int listW2 = boxW;
        int boxW2 = boxW;
        int stepX = this.game.screenWidth >> 2;
        // The shop slides in for modes 7, 19, 20, 28 and 29, and also for phases 9 to 13. Because
        // of that, it can stay on screen while the mode belongs to another panel.
        if (this.game.mode != 7 && this.game.mode != 28 && this.game.mode != 19 && this.game.mode != 20 && this.game.mode != 29 && this.game.phase != 9 && this.game.phase != 12 && this.game.phase != 10 && this.game.phase != 11 && this.game.phase != 13) {
            if (this.game.shopX <= -boxW) {
                return;
            }

            this.game.shopX -= Math.max(1, stepX);
        } else {
            int targetX = this.game.screenWidth - boxW >> 1;
            if (this.game.shopX < targetX) {
                this.game.shopX += Math.max(1, stepX);
            } else if (this.game.shopX > targetX) {
                this.game.shopX = targetX;
            }
        }

        int shopX = this.game.shopX;
        // For example, a 320-pixel screen gives listH = 300 and max(25, 10) = 25. Screens 300
        // pixels tall or less use a top of 5.
        int listX = Math.max(25, this.game.screenHeight - listW >> 1);
        if (this.game.screenHeight <= 300) {
            listX = 5;
        }

        int drawX = shopX;
        int drawY = listX;
        int unusedA = -1;
        int unusedB = -1;
        int iconAId;
        int iconAIdx;
        // Three header icons show the shop categories, each switching between a plain and a
        // highlighted stateA index depending on tab. The first two are drawn only when tabMax > 0,
        // so a single-category shop shows just the last icon. They animate with animFrame, not
        // frame.
        if (this.game.tab == 0 && this.game.tabMax > 0) {
            GameState state5 = this.game.state;
            iconAId = this.game.state.stateA[70];
            iconAIdx = iconAId;
        } else {
            GameState state5 = this.game.state;
            iconAId = this.game.state.stateA[71];
            iconAIdx = iconAId;
        }

        if (this.game.tabMax > 0) {
            this.game.drawAnimation(null, iconAId, this.game.animFrame % this.game.tiles.frameCounts[iconAIdx] + 1, drawX, drawY, 0, 0);
            drawX += this.game.tiles.widths[iconAIdx];
        }

        int unusedC = -1;
        int unusedD = -1;
        int iconBId;
        int iconBIdx;
        if (this.game.tab == 1) {
            GameState state5 = this.game.state;
            iconBId = this.game.state.stateA[8];
            iconBIdx = iconBId;
        } else {
            GameState state5 = this.game.state;
            iconBId = this.game.state.stateA[25];
            iconBIdx = iconBId;
        }

        if (this.game.tabMax > 0) {
            this.game.drawAnimation(null, iconBId, this.game.animFrame % this.game.tiles.frameCounts[iconBIdx] + 1, drawX, drawY, 0, 0);
            drawX += this.game.tiles.widths[iconBIdx];
        }

        int unusedE = -1;
        int unusedF = -1;
        int iconCId;
        int iconCIdx;
        if (this.game.tab == this.game.tabMax) {
            GameState state5 = this.game.state;
            iconCId = this.game.state.stateA[18];
            iconCIdx = iconCId;
        } else {
            GameState state5 = this.game.state;
            iconCId = this.game.state.stateA[27];
            iconCIdx = iconCId;
        }

        this.game.drawAnimation(null, iconCId, this.game.animFrame % this.game.tiles.frameCounts[iconCIdx] + 1, drawX, drawY, 0, 0);
        int shopRowY = drawY + (this.game.tiles.heights[iconCIdx] + 1);
        this.game.setClipping(false);
        int[] shopList = null;
        // With no categories, or on tab 2, the list comes from getIdList. Tab 0 uses getBaseIds
        // and tab 1 uses getIds.
        if (this.game.tabMax != 0 && this.game.tab != 2) {
            if (this.game.tab == 0) {
                shopList = this.game.getBaseIds();
            } else if (this.game.tab == 1) {
                shopList = this.game.getIds();
            }
        } else {
            shopList = this.game.getIdList();
        }

        int hasMore = 0;
        // The same centered window as the item list. hasMore records that the down arrow is
        // needed, but the arrow is drawn later at the description's y.
        int shopScroll = Math.max(0, this.game.cursorPos - (rowCount >> 1));
        int shopEnd = shopScroll + rowCount;
        if (shopEnd >= shopList.length) {
            shopScroll -= shopEnd - shopList.length;
            int lengthUnused = shopList.length;
        } else {
            hasMore = 1;
        }

        if (shopScroll <= 0) {
            shopScroll = 0;
        } else {
            this.game.drawAnimation(null, tabIcon, this.game.frame % this.game.tiles.frameCounts[tabIdx] + 1, shopX + boxW - this.game.tiles.widths[tabIdx], shopRowY - this.game.tiles.heights[tabIdx], 0, 0);
        }

        int[] stateIds6 = this.game.state.stateA;
        GameState state6 = this.game.state;
        int shopCursorIcon = stateIds6[49];
        int shopCursorIdx = shopCursorIcon;

        for (int row = 0; row < rowCount; ++row) {
            int entryA = -1;
            int entryB = -1;
            if (shopScroll + row < shopList.length) {
                entryA = shopList[shopScroll + row];
                entryB = entryA;
            }

            int rowX = shopX;
            this.game.setClipping(false);
            // The selected row uses the mid style while the list has focus (mode 7 or phase 9),
            // and the dark style while a dialog is open.
            if (this.game.cursorPos == shopScroll + row) {
                if (this.game.mode != 7 && this.game.phase != 9) {
                    this.game.drawDarkBox(rowX, shopRowY, boxW, rowH2);
                } else {
                    this.game.drawMidBox(rowX, shopRowY, boxW, rowH2);
                }
            } else {
                this.game.drawLightBox(rowX, shopRowY, boxW, rowH2);
            }

            if (entryA >= 0) {
                int itemIconId = this.game.getItemIcon(entryA);
                if (itemIconId >= 0) {
                    int itemIdx = itemIconId;
                    this.game.drawAnimation(null, itemIconId, this.game.frame % this.game.tiles.frameCounts[itemIdx] + 1, rowX, shopRowY + (rowH2 - this.game.tiles.heights[itemIdx] >> 1), 0, 0);
                }

                this.game.setClipping(false);
                if (this.game.cursorPos == shopScroll + row) {
                    this.game.setColor(16777215);
                } else {
                    this.game.setColor(this.game.normalColor);
                }

                this.game.drawText(this.game.catalog.names[entryB].toString(), rowX + this.game.tiles.widths[slotIdx] + 1, shopRowY + (rowH2 - this.game.fontHeight >> 1), 20);
                int priceX = rowX + (boxW - 6);
                // priceX starts 6 pixels inside the right edge. On tab 0 with categories, the
                // currency text is drawn one font height further left and the price number is
                // drawn at that point.
                if (this.game.tab == 0 && this.game.tabMax > 0) {
                    this.game.drawText("元", priceX -= this.game.fontHeight, shopRowY + (rowH2 - this.game.fontHeight >> 1), 20);
                    this.game.drawNumber(-1, priceX, shopRowY + (rowH2 - this.game.getAscent() >> 1), this.game.catalog.prices[entryB], 1);
                }

                if (this.game.tab == 1) {
                    int[] stateIds5 = this.game.state.stateA;
                    GameState state5 = this.game.state;
                    int coinIcon = stateIds5[72];
                    int coinY = shopRowY + (rowH2 - this.game.getAscent() >> 1);
                    // On tab 1 the price is drawn with the stateA[72] icon. Its returned width,
                    // plus two font heights, moves priceX left to place the name of
                    // catalog.selectedIndex.
                    int coinW = this.game.drawNumberRight(coinIcon, false, priceX, coinY, this.game.catalog.prices[entryB], 1);
                    this.game.drawCenteredText(this.game.catalog.names[this.game.catalog.selectedIndex].toString(), priceX -= coinW + (this.game.fontHeight << 1), shopRowY + (rowH2 - this.game.fontHeight >> 1), 0, 16777215);
                }

                if (this.game.tab == this.game.tabMax) {
                    // On the last tab, the price uses the stateA[49] icon, which the quantity
                    // dialog also uses for its totals.
                    this.game.drawNumberRight(shopCursorIcon, false, priceX, shopRowY + (rowH2 - this.game.getAscent() >> 1), this.game.catalog.prices[entryB], 1);
                }
            }

            // shopRowY advances by one row pitch per row. After the loop it marks the bottom of
            // the list, where the description starts.
            shopRowY += rowH2;
        }

        int selectedItem = shopList[this.game.cursorPos];
        int selectedId = selectedItem;
        int selectedShop = shopX;
        int infoFlag = shopRowY + 2;
        shopRowY = infoFlag;
        int infoY = shopRowY;
        if (this.game.cursorPos >= 0 && this.game.cursorPos < shopList.length) {
            this.game.catalog.describe(this.game, selectedItem);
            // The description is drawn under the list, limited to the height left above the bottom
            // font line. The returned height moves shopRowY down for the isGrass call below.
            shopRowY += this.game.drawWrappedLines(this.game.catalog.description, selectedShop, shopRowY, boxW, this.game.screenHeight - shopRowY - this.game.fontHeight, 1);
        }

        if (hasMore != 0) {
            this.game.drawAnimation(null, tabIcon2, this.game.frame % this.game.tiles.frameCounts[tabIdx2] + 1, shopX + boxW - this.game.tiles.widths[tabIdx2], infoY, 0, 0);
        }

        this.game.isGrass(shopX + boxW - 1, shopRowY + 1);
        // The quantity dialog is open in mode 28 or phase 12. It is 6 font heights tall and one
        // font height narrower than the box.
        if (this.game.mode == 28 || this.game.phase == 12) {
            int panelW = boxW - this.game.fontHeight;
            int panelH = (this.game.fontHeight << 2) + (this.game.fontHeight << 1);
            int panelX = this.game.screenWidth - panelW >> 1;
            int panelY = this.game.screenHeight - panelH >> 1;
            this.game.setClipping(false);
            this.game.drawBrightBox(panelX, panelY, panelW, panelH);
            String qtyLabel = "购买数量";
            this.game.setColor(0);
            int qtyLabelX;
            int qtyLabelY;
            this.game.drawText(qtyLabel, qtyLabelX = panelX + this.game.fontHeight, qtyLabelY = panelY + this.game.fontHeight, 20);
            int qtyBtnX = qtyLabelX + (this.game.font.stringWidth(qtyLabel) + 2);
            // The decrease arrow shows while multiple > 1 and the increase arrow while multiple <
            // maxMultiple. Their frame counters step up by one per call and then hold, so each
            // arrow plays once and stays on its last frame.
            if (this.game.multiple > 1) {
                this.game.drawAnimation(null, tabIcon3, this.game.qtyFrameA, qtyBtnX, qtyLabelY + (this.game.fontHeight - this.game.tiles.heights[tabIdx3] >> 1), 0, 0);
                if (this.game.qtyFrameA < this.game.tiles.frameCounts[tabIdx3]) {
                    ++this.game.qtyFrameA;
                }
            }

            int qtyNumX = qtyBtnX + (this.game.tiles.widths[tabIdx3] + 1);
            int qtyNumEnd = qtyNumX + this.game.drawNumber(-1, qtyNumX, qtyLabelY + (this.game.fontHeight - this.game.getAscent() >> 1), this.game.multiple, 0);
            ++qtyNumEnd;
            if (this.game.multiple < this.game.maxMultiple) {
                this.game.drawAnimation(null, tabIcon4, this.game.qtyFrameB, qtyNumEnd, qtyLabelY + (this.game.fontHeight - this.game.tiles.heights[tabIdx4] >> 1), 0, 0);
                if (this.game.qtyFrameB < this.game.tiles.frameCounts[tabIdx3]) {
                    ++this.game.qtyFrameB;
                } else {
                    this.game.qtyFrameB = this.game.tiles.frameCounts[tabIdx3];
                }
            }

            int sumX = this.game.screenWidth - panelW >> 1;
            int sumY = qtyLabelY + (this.game.fontHeight + (this.game.fontHeight >> 1));
            String sumLabel = "小计金额";
            this.game.setColor(0);
            this.game.setClipping(false);
            int sumValueX;
            this.game.drawText(sumLabel, sumValueX = sumX + this.game.fontHeight, sumY, 20);
            // The subtotal is totalCost. The balance line below shows getCurrentItemCount() minus
            // totalCost; for example, 500 minus 120 shows 380.
            int sumValueEnd = (sumValueX += this.game.font.stringWidth(sumLabel)) + this.game.drawNumber(shopCursorIcon, sumValueX, sumY + (this.game.fontHeight - this.game.getAscent() >> 1), this.game.totalCost, 0);
            int balanceX = this.game.screenWidth - panelW >> 1;
            int balanceY = sumY + this.game.fontHeight;
            String balanceLabel = "金钱余额";
            this.game.setClipping(false);
            this.game.setColor(0);
            int balanceValueX;
            this.game.drawText(balanceLabel, balanceValueX = balanceX + this.game.fontHeight, balanceY, 20);
            int balanceValueEnd = (balanceValueX += this.game.font.stringWidth(balanceLabel)) + this.game.drawNumber(shopCursorIcon, balanceValueX, balanceY + (this.game.fontHeight - this.game.getAscent() >> 1), this.game.getCurrentItemCount() - this.game.totalCost, 0);
        }

        if (this.game.screenHeight <= 300) {
            this.game.drawCaption(shopX + boxW >> 1, 2, "商城");
        } else {
            this.game.drawTabTitle(shopX, 5, boxW, "商城");
        }

        if (this.game.mode == 19 || this.game.phase == 10) {
            // On the first tab of a shop with categories, the confirmation goes to the payment
            // prompt when paymentMode is on, or to the required-item notice when it is off. All
            // other tabs draw the name and quantity panel below.
            if (this.game.tab < this.game.tabMax && this.game.tab == 0) {
                if (this.game.paymentMode) {
                    String confirmText = "您是否要购买:" + this.game.catalog.names[selectedId].toString();
                    // cursorPos 2, 6 and 9 replace the generic question with fixed texts. Two of
                    // them show the multiplier before and after, with the after value equal to
                    // expMultiplier << 2, so 2 becomes 8.
                    if (this.game.cursorPos == 2) {
                        confirmText = "您是否要购买4倍经验?当前经验倍数为" + this.game.expMultiplier + ",购买后经验倍数为" + (this.game.expMultiplier << 2) + ".";
                    } else if (this.game.cursorPos == 6) {
                        confirmText = "您是否要购买立刻升10级?";
                    } else if (this.game.cursorPos == 9) {
                        confirmText = "您是否要购买无敌作弊组合?当前经验倍数为" + this.game.expMultiplier + ",购买后经验倍数为" + (this.game.expMultiplier << 2) + ".";
                    }

                    this.game.showPaymentPrompt(confirmText, this.game.itemTable.costs[selectedId]);
                } else {
                    this.game.showRequiredItem(this.game.itemTable.names[selectedId].toString());
                }
            } else {
                int panelW = boxW - this.game.fontHeight;
                int panelH = this.game.fontHeight + (this.game.fontHeight << 2);
                int panelX = this.game.screenWidth - panelW >> 1;
                int panelY = this.game.screenHeight - panelH >> 1;
                this.game.setClipping(false);
                this.game.drawBrightBox(panelX, panelY, panelW, panelH);
                String nameText = "名称:" + this.game.catalog.names[selectedId];
                this.game.setColor(0);
                int nameX;
                int nameY;
                this.game.drawText(nameText, nameX = panelX + (panelW - this.game.font.stringWidth(nameText) >> 1), nameY = panelY + this.game.fontHeight, 20);
                String countText = "数量:" + this.game.multiple;
                int countY;
                this.game.drawText(countText, nameX, countY = nameY + (this.game.fontHeight + 2), 20);
                String confirmQ = "确定购买吗？";
                int confirmY = countY + (this.game.fontHeight + 4);
                this.game.drawText(confirmQ, this.game.screenWidth - this.game.font.stringWidth(confirmQ) >> 1, confirmY, 20);
            }
        }

        // The result panel is open in mode 20 or phase 11. By default it says that the
        // catalog.requiredIndex item is short, followed by an empty line.
        if (this.game.mode == 20 || this.game.phase == 11) {
            String itemNameA = this.game.catalog.names[this.game.catalog.selectedIndex].toString();
            String[] lines = new String[]{this.game.catalog.names[this.game.catalog.requiredIndex] + "不足", ""};
            int panelW = boxW;
            int panelH = this.game.fontHeight << 2;
            int panelX = this.game.screenWidth - panelW >> 1;
            int panelY = this.game.screenHeight - panelH >> 1;
            // On the first tab the panel shows three lines, a purchase or obtain message chosen by
            // paymentMode plus the bonus item, and it grows by one font height. Tab 1 reports that
            // the selectedIndex item is short instead.
            if (this.game.tab == 0 && this.game.tab < this.game.tabMax) {
                lines = new String[3];
                lines[0] = "物品已获得！请及时存档";
                if (this.game.paymentMode) {
                    lines[0] = "购买成功！请及时存档";
                }

                lines[1] = "赠送一个" + itemNameA;
                lines[2] = "（用于兑换神兵）";
                panelH += this.game.fontHeight;
            } else if (this.game.tab == 1) {
                lines[0] = itemNameA + "不足";
                lines[1] = "(首页可购买" + itemNameA + ")";
            }

            int panelY2 = this.game.screenHeight - panelH >> 1;
            this.game.setClipping(false);
            this.game.drawBrightBox(panelX, panelY2, panelW, panelH);
            this.game.setColor(0);

            for (int line = 0; line < lines.length; ++line) {
                // The y is increased before each line is drawn, so the first line sits one font
                // height below the panel's top.
                this.game.drawText(lines[line], panelX + (panelW - this.game.font.stringWidth(lines[line]) >> 1), panelY2 += this.game.fontHeight, 20);
            }
        }

        if (this.game.mode == 29 || this.game.phase == 13) {
            String[] lines2 = new String[]{"您已经拥有该物品", "请到物品栏查看"};
            // The already-owned notice (mode 29 or phase 13) always reads from getBaseIds,
            // whichever tab is active.
            int itemId = this.game.getBaseIds()[this.game.cursorPos];
            // For the item with this exact catalog name, an owned count above 0 gives the buy-once
            // message; a count of 0 gives the cap message. Every other item gets the buy-once
            // message with its own name.
            if (this.game.catalog.names[itemId].equals("立刻升10级")) {
                if (this.game.getItemCount(itemId) > 0) {
                    lines2[0] = "已获得立刻升10级，";
                    if (this.game.paymentMode) {
                        lines2[1] = "本项只能购买一次。";
                    } else {
                        lines2[1] = "本项只能获得一次。";
                    }
                } else {
                    lines2[0] = "您的等级已经到达";
                    lines2[1] = "该职业的上限！";
                }
            } else {
                lines2[0] = "已获得" + this.game.catalog.names[itemId] + "，";
                if (this.game.paymentMode) {
                    lines2[1] = "本项只能购买一次。";
                } else {
                    lines2[1] = "本项只能获得一次。";
                }
            }

            int panelW = boxW - this.game.fontHeight;
            // The panel is two font-height margins plus one line per text line, plus 4 pixels.
            // Lines are spaced fontHeight + 2 apart.
            int panelH = 4 + this.game.fontHeight * (lines2.length + 2);
            int panelX = this.game.screenWidth - panelW >> 1;
            int panelY = this.game.screenHeight - panelH >> 1;
            this.game.setClipping(false);
            this.game.drawBrightBox(panelX, panelY, panelW, panelH);
            this.game.setColor(0);

            for (int line = 0; line < lines2.length; ++line) {
                this.game.drawText(lines2[line], panelX + (panelW - this.game.font.stringWidth(lines2[line]) >> 1), panelY += this.game.fontHeight + 2, 20);
            }
        }

    }

    /**
     * Draws the job-change panel for the unit at rowIndex: the current job, a scrolling list of
     * jobs reachable through settings.keys, and the confirm and result popups for modes 21 and 26.
     */
    public void drawJobChange() {
        // The list gets 5 rows, plus 1 for every 64 pixels of height above 208. For example, a
        // 320-pixel screen gives 5 + (112 >> 6) = 6.
        int tileW = 5 + (this.game.screenHeight - 208 >> 6);
        int maxX = Math.max(0, this.game.screenWidth - 176 >> 1);
        int maxY = Math.max(0, this.game.screenHeight - 208 - (this.game.screenHeight - 208 >> 3));
        int textY = 28;
        int rowH = this.game.fontHeight + 6;
        int[] stateIds = this.game.state.stateA;
        GameState state = this.game.state;
        int slotIcon = stateIds[8];
        if (slotIcon < 0) {
            return;
        }

        int slotIdx = slotIcon;
        int[] stateIds1 = this.game.state.stateA;
        GameState state1 = this.game.state;
        int tabIcon = stateIds1[45];
        if (tabIcon < 0) {
            return;
        }

        int tabIdx = tabIcon;
        int[] stateIds2 = this.game.state.stateA;
        GameState state2 = this.game.state;
        int tabIcon2 = stateIds2[46];
        if (tabIcon2 < 0) {
            return;
        }

        int tabIdx2 = tabIcon2;
        int textOffY = rowH - this.game.fontHeight >> 1;
        int boxX0 = 170;
        // The panel's estimated height (title, rows, gaps and the arrow) plus the vertical margin,
        // used to center it with a top of at least 30.
        int listYBase = textY + rowH * (tileW + 1) + 1 + tileW + this.game.tiles.heights[tabIdx2];
        int boxW = boxX0 + maxX;
        int boxH = listYBase + maxY;
        int halfW = (boxW >> 1) - 2;
        int stepX = this.game.screenWidth >> 2;
        // The panel slides in for modes 8, 21 and 26 and slides out in every other mode.
        if (this.game.mode != 8 && this.game.mode != 21 && this.game.mode != 26) {
            if (this.game.transferX <= -boxW) {
                return;
            }

            this.game.transferX -= Math.max(1, stepX);
        } else {
            int targetX = this.game.screenWidth - boxW >> 1;
            if (this.game.transferX < targetX) {
                this.game.transferX += Math.max(1, stepX);
            } else if (this.game.transferX > targetX) {
                this.game.transferX = targetX;
            }
        }

        int transferX = this.game.transferX;
        int listY = Math.max(30, this.game.screenHeight - boxH >> 1);
        int[] stateIds3 = this.game.state.stateA;
        GameState state3 = this.game.state;
        int leftIcon = stateIds3[47];
        if (leftIcon < 0) {
            return;
        }

        int leftIdx = leftIcon;
        int[] stateIds4 = this.game.state.stateA;
        GameState state4 = this.game.state;
        int rightIcon = stateIds4[48];
        if (rightIcon < 0) {
            return;
        }

        int rightIdx = rightIcon;
        int infoX = transferX + (boxW - halfW >> 1);
        this.game.drawCharFrame(infoX, listY, halfW, textY);
        // The left arrow shows when rowIndex > 0. The right arrow below shows while rowIndex is
        // under the count computed next.
        if (this.game.rowIndex > 0) {
            this.game.drawAnimation(null, leftIcon, this.game.frame % this.game.tiles.frameCounts[leftIdx] + 1, infoX - this.game.tiles.widths[leftIdx], listY + (textY - this.game.tiles.heights[leftIdx] >> 1), 0, 0);
        }

        // index of the last party member slot in use
        int lastMember = -1;
        for (int member = 0; member < this.game.units.playerCount; ++member) {
            // lastMember is the number of entries with equipped >= 0, minus one. For example,
            // three equipped members give 2.
            if (this.game.playerData.equipped[member] >= 0) {
                ++lastMember;
            }
        }

        if (this.game.rowIndex < lastMember) {
            this.game.drawAnimation(null, rightIcon, this.game.frame % this.game.tiles.frameCounts[rightIdx] + 1, infoX + halfW, listY + (textY - this.game.tiles.heights[rightIdx] >> 1), 0, 0);
        }

        int labelY = listY + (textY + 1);
        // A negative unit id at rowIndex ends the drawing before the job label.
        int jobSlot = this.game.units.unitIds[this.game.rowIndex];
        if (jobSlot < 0) {
            return;
        }

        int jobIdx = jobSlot;
        GameScreen screen = this.game;
        short protoId = this.game.npcTable.protoIds[jobIdx];
        int[] npcStats = this.game.units.stats[this.game.rowIndex];
        GameScreen screen1 = this.game;
        Settings settings = screen.findProto(protoId, npcStats[13]);
        String jobLabel = "当前职业:" + settings.label;
        int labelW = this.game.font.stringWidth(jobLabel) + 16;
        int labelX = transferX + (boxW - labelW >> 1);
        // The label box is fontHeight + 16 tall, but its text is offset using the 28-pixel textY
        // instead of that height.
        int labelH = this.game.fontHeight + 16;
        this.game.setClipping(false);
        this.game.drawLightBox(labelX, labelY, labelW, labelH);
        this.game.setColor(16777215);
        this.game.drawText(jobLabel, labelX + 8, labelY + (textY - this.game.fontHeight >> 1), 20);
        int keysY = labelY + (labelH + 3);
        int[] keysA = settings.keys;
        // The same centered scroll window as the lists above, applied to the settings.keys array
        // of the current job. Both arrows sit at 3/4 of the box width.
        int maxJob = Math.max(0, this.game.innerIndex - (tileW >> 1));
        int jobEnd = maxJob + tileW;
        int lengthUnused;
        if (jobEnd >= keysA.length) {
            maxJob -= jobEnd - keysA.length;
            lengthUnused = keysA.length;
        } else {
            this.game.drawAnimation(null, tabIcon2, this.game.frame % this.game.tiles.frameCounts[tabIdx2] + 1, transferX + (boxW >> 3) * 6, keysY + tileW * (rowH + 1), 0, 0);
        }

        if (maxJob <= 0) {
            maxJob = 0;
        } else {
            this.game.drawAnimation(null, tabIcon, this.game.frame % this.game.tiles.frameCounts[tabIdx] + 1, transferX + (boxW >> 3) * 6, keysY - this.game.tiles.heights[tabIdx], 0, 0);
        }

        int okFlag = 1;

        // Each row resolves its key with findProto at the unit's stats[13] value. The loop stops
        // at the first row that runs past the keys or resolves to null, so the rows after it are
        // not drawn.
        for (int row = 0; row < tileW; ++row) {
            Settings rowSettings = null;
            if (maxJob + row < keysA.length) {
                GameScreen screen2 = this.game;
                int rowKey = keysA[maxJob + row];
                int[] rowStats = this.game.units.stats[this.game.rowIndex];
                GameScreen screen3 = this.game;
                rowSettings = screen2.findProto(rowKey, rowStats[13]);
            }

            if (rowSettings == null) {
                break;
            }

            this.game.setClipping(false);
            int rowX = transferX;
            int rowY = keysY + (rowH + 1) * row;
            if (this.game.innerIndex == maxJob + row) {
                if (this.game.mode == 8) {
                    this.game.drawMidBox(rowX, rowY, boxW, rowH);
                } else {
                    this.game.drawDarkBox(rowX, rowY, boxW, rowH);
                }
            } else {
                this.game.drawLightBox(rowX, rowY, boxW, rowH);
            }

            if (okFlag == 0) {
                this.game.setColor(6710886);
            } else if (this.game.innerIndex == maxJob + row) {
                this.game.setColor(16777215);
            } else {
                this.game.setColor(this.game.normalColor);
            }

            if (rowSettings == null) {
                this.game.drawText("（无）", rowX + this.game.tiles.widths[slotIdx] + 10, rowY + textOffY, 20);
            } else {
                this.game.drawText(rowSettings.label, rowX + this.game.tiles.widths[slotIdx] + 10, rowY + textOffY, 20);
            }
        }

        GameScreen screen4 = this.game;
        // The selected job is resolved the same way, using keysA[innerIndex]. Its label fills the
        // mode 21 question.
        int selKey = keysA[this.game.innerIndex];
        int[] selStats = this.game.units.stats[this.game.rowIndex];
        GameScreen screen5 = this.game;
        Settings selSettings = screen4.findProto(selKey, selStats[13]);
        if (this.game.mode == 21) {
            String confirmJob = "确定转职为“" + selSettings.label + "”吗？";
            int popW = (this.game.screenWidth >> 1) + 20;
            this.game.drawPopup(confirmJob, this.game.screenWidth - popW >> 1, this.game.screenWidth - this.game.fontHeight * 3 >> 1, popW);
        }

        if (this.game.mode == 26) {
            // The success text names the unit from npcTable.npcNames. okFlag picks the other text
            // when it is 0.
            String doneJob = "转职成功！" + this.game.npcTable.npcNames[jobIdx] + "的装备已经卸下！";
            if (okFlag == 0) {
                doneJob = "转职失败。需要先完成转职任务。";
            }

            int popW = (this.game.screenWidth >> 1) + 20;
            this.game.drawPopup(doneJob, this.game.screenWidth - popW >> 1, this.game.screenWidth - this.game.fontHeight * 3 >> 1, popW);
        }

        this.game.drawTabTitle(transferX, 5, boxW, "转职");
    }

    /**
     * Draws the forge panel: a column of ingredient pick slots, then a help text or description
     * (mode 11), a recipe picker with group icons (mode 16), a risk warning (mode 17) or the
     * result box (mode 18).
     */
    public void drawForge() {
        // The recipe list gets 3 rows, plus 1 for every 64 pixels of height above 208. For
        // example, a 320-pixel screen gives 4 rows.
        int tileH = 3 + (this.game.screenHeight - 208 >> 6);
        int maxX = Math.max(0, this.game.screenWidth - 176 >> 1);
        int maxY = Math.max(0, this.game.screenHeight - 208 - (this.game.screenHeight - 208 >> 3));
        int stepY = this.game.fontHeight + 6;
        int[] stateIds = this.game.state.stateA;
        GameState state = this.game.state;
        int slotIcon = stateIds[8];
        if (slotIcon < 0) {
            return;
        }

        int slotIdx = slotIcon;
        int[] stateIds1 = this.game.state.stateA;
        GameState state1 = this.game.state;
        int tabIcon = stateIds1[45];
        if (tabIcon < 0) {
            return;
        }

        int tabIdx = tabIcon;
        int[] stateIds2 = this.game.state.stateA;
        GameState state2 = this.game.state;
        int tabIcon2 = stateIds2[46];
        if (tabIcon2 < 0) {
            return;
        }

        int tabIdx2 = tabIcon2;
        int textOffX = stepY - this.game.fontHeight >> 1;
        // The title block is two row pitches plus 3 pixels. The mode 11 and mode 16 areas both
        // start just below it.
        int titleH = (stepY << 1) + 3;
        int boxX0 = 170;
        int listYBase = titleH + stepY * (tileH + 1) + 2 + tileH + this.game.tiles.heights[tabIdx2];
        int boxW = boxX0 + maxX;
        int boxH = listYBase + maxY;
        int halfW = (boxW >> 1) - 2;
        int stepX = this.game.screenWidth >> 2;
        // The panel slides in for modes 11, 16, 17 and 18 and slides out in every other mode.
        if (this.game.mode != 11 && this.game.mode != 16 && this.game.mode != 17 && this.game.mode != 18) {
            if (this.game.craftX <= -boxW) {
                return;
            }

            this.game.craftX -= Math.max(1, stepX);
        } else {
            int targetX = this.game.screenWidth - boxW >> 1;
            if (this.game.craftX < targetX) {
                this.game.craftX += Math.max(1, stepX);
            } else if (this.game.craftX > targetX) {
                this.game.craftX = targetX;
            }
        }

        int craftX = this.game.craftX;
        int listY = Math.max(30, this.game.screenHeight - boxH >> 1);

        // There are pickMax + 1 pick slots. An empty slot (a negative id in pickedIds) shows a
        // prompt ending in its 1-based number. A filled slot shows the item's name and icon.
        for (int slot = 0; slot <= this.game.pickMax; ++slot) {
            int slotItem = this.game.pickedIds[slot];
            this.game.setClipping(false);
            int slotX = craftX;
            int slotY = listY + (stepY + 1) * slot;
            if (this.game.pickPos == slot) {
                if (this.game.mode == 11) {
                    this.game.drawMidBox(slotX, slotY, boxW, stepY);
                } else {
                    this.game.drawDarkBox(slotX, slotY, boxW, stepY);
                }
            } else {
                this.game.drawLightBox(slotX, slotY, boxW, stepY);
            }

            if (slotItem < 0) {
                if (this.game.pickPos == slot) {
                    this.game.setColor(16777215);
                } else {
                    this.game.setColor(this.game.normalColor);
                }

                this.game.drawText("按5键选择物品" + (slot + 1), slotX + this.game.tiles.widths[slotIcon] + 10, slotY + textOffX, 20);
            } else {
                int slotItemId = slotItem;
                if (this.game.pickPos == slot) {
                    this.game.setColor(16777215);
                } else {
                    this.game.setColor(this.game.normalColor);
                }

                this.game.drawText(this.game.catalog.names[slotItemId].toString(), slotX + this.game.tiles.widths[slotIcon] + 10, slotY + textOffX, 20);
                int slotIconId = this.game.getItemIcon(slotItem);
                if (slotIconId >= 0) {
                    int slotIdx2 = slotIconId;
                    this.game.drawAnimation(null, slotIconId, this.game.frame % this.game.tiles.frameCounts[slotIdx2] + 1, slotX, slotY + (stepY - this.game.tiles.heights[slotIdx2] >> 1), 0, 0);
                }
            }
        }

        if (this.game.mode == 11) {
            this.game.setClipping(false);
            int panelX = craftX;
            int panelY = listY + titleH + 2;
            int panelW = boxW;
            // The help panel runs from below the title block to 2 pixels above the screen bottom.
            int panelH = this.game.screenHeight - panelY - 2;
            this.game.drawLightBox(panelX, panelY, panelW, panelH);
            int selCraft = this.game.pickedIds[this.game.pickPos];
            int hintIcon = -1;
            // With nothing picked in the selected slot, one of two fixed help texts is shown,
            // chosen by paymentMode. Otherwise the picked item's catalog description is shown.
            if (selCraft < 0) {
                this.game.setColor(0);
                if (this.game.paymentMode) {
                    this.game.drawWrapped("炼制提示：\n1.分装备炼制和药水炼制。\n2.用装备和精炼石合成高级装备，两颗药草合成一瓶药水。\n3.炼制可能失败。使用神之金属精炼装备100%成功。", panelX + 4, panelY + 4, panelW - 12, 0);
                } else {
                    this.game.drawWrapped("炼制提示：\n1.两棵药草可合成药品；\n2.精炼石可提升装备属性；\n3.女娲石100%提升装备属性。", panelX + 4, panelY + 4, panelW - 12, 0);
                }
            } else {
                int craftItem = selCraft;
                this.game.setColor(0);
                this.game.catalog.describe(this.game, selCraft);
                String craftDesc = this.game.catalog.description;
                this.game.drawWrapped(craftDesc, panelX + 5, panelY + 5, panelW - 10, 0);
            }
        } else if (this.game.mode == 16) {
            int panelX = craftX;
            int panelY = listY + titleH + 2;
            int slotTrim = -1;
            int slotTrim2 = -1;

            int recipeId;
            int recipe;
            // Draws one icon per recipe group, left to right. The group at listGroup uses its
            // labelB sprite index and the others use labelA. slotTrim2 keeps the last group's
            // index, whose height sets where the list starts.
            for (recipe = 0; recipe < this.game.labelA.length; ++recipe) {
                recipeId = this.game.state.stateA[this.game.labelA[recipe]];
                if (recipe == this.game.listGroup) {
                    recipeId = this.game.state.stateA[this.game.labelB[recipe]];
                }

                slotTrim2 = recipeId;
                this.game.drawAnimation(null, recipeId, this.game.frame % this.game.tiles.frameCounts[slotTrim2] + 1, panelX, panelY, 0, 0);
                panelX += this.game.tiles.widths[slotTrim2];
            }

            int listStartY = listY + (titleH + this.game.tiles.heights[slotTrim2] + 4);
            int[] recipeList = this.game.lists[this.game.listGroup];
            // The same centered window as the other lists, over lists[listGroup], with both arrows
            // at 3/4 of the box width.
            int listScroll = Math.max(0, this.game.listIndex - (tileH >> 1));
            int listEnd = listScroll + tileH;
            int lengthUnused;
            if (listEnd >= recipeList.length) {
                listScroll -= listEnd - recipeList.length;
                lengthUnused = recipeList.length;
            } else {
                this.game.drawAnimation(null, tabIcon2, this.game.frame % this.game.tiles.frameCounts[tabIdx2] + 1, craftX + (boxW >> 3) * 6, listStartY + tileH * (stepY + 1), 0, 0);
            }

            if (listScroll <= 0) {
                listScroll = 0;
            } else {
                this.game.drawAnimation(null, tabIcon, this.game.frame % this.game.tiles.frameCounts[tabIdx] + 1, craftX + (boxW >> 3) * 6, listStartY - this.game.tiles.heights[tabIdx], 0, 0);
            }

            for (int row = 0; row < tileH; ++row) {
                int rowItem = -1;
                int rowItem2 = -1;
                if (listScroll + row < recipeList.length) {
                    rowItem = recipeList[listScroll + row];
                    rowItem2 = rowItem;
                }

                this.game.setClipping(false);
                int rowX = craftX;
                int rowY = listStartY + (stepY + 1) * row;
                if (this.game.listIndex == listScroll + row) {
                    if (this.game.mode == 16) {
                        this.game.drawMidBox(rowX, rowY, boxW, stepY);
                    } else {
                        this.game.drawDarkBox(rowX, rowY, boxW, stepY);
                    }
                } else {
                    this.game.drawDarkBox(rowX, rowY, boxW, stepY);
                }

                if (this.game.listIndex == listScroll + row) {
                    this.game.setColor(16777215);
                } else {
                    this.game.setColor(this.game.normalColor);
                }

                if (rowItem < 0) {
                    this.game.drawText("（无）", rowX + this.game.tiles.widths[slotIdx] + 10, rowY + textOffX, 20);
                } else {
                    this.game.drawText(this.game.catalog.names[rowItem2].toString(), rowX + this.game.tiles.widths[slotIdx] + 10, rowY + textOffX, 20);
                    // The owned count is drawn as text two font heights in from the right edge.
                    this.game.drawText("" + this.game.getItemCount(rowItem), rowX + boxW - (this.game.fontHeight << 1), rowY + textOffX, 20);
                    int rowIcon = this.game.getItemIcon(rowItem);
                    if (rowIcon >= 0) {
                        int rowIdx = rowIcon;
                        this.game.drawAnimation(null, rowIcon, this.game.frame % this.game.tiles.frameCounts[rowIdx] + 1, rowX, rowY + (stepY - this.game.tiles.heights[rowIdx] >> 1), 0, 0);
                    }
                }
            }

            // The description is drawn only when at least 100 pixels remain below the panel's
            // estimated height, and only for a listIndex inside the current group.
            if (this.game.screenHeight - listYBase >= 100) {
                int selRowItem = -1;
                if (this.game.listIndex >= 0 && this.game.listIndex < this.game.lists[this.game.listGroup].length) {
                    int selRow = recipeList[this.game.listIndex];
                    int selRowId = selRow;
                    this.game.catalog.describe(this.game, selRow);
                    this.game.drawWrappedFlag(this.game.catalog.description, craftX, listStartY + tileH * (stepY + 1) + 1, boxW, true);
                }
            }
        } else if (this.game.mode == 17) {
            String[] confirmLines = new String[]{"合成具有一定风险！", "是否继续合成物品？"};
            this.game.drawHints(confirmLines);
        } else {
            int mode2 = this.game.mode;
            GameScreen screen = this.game;
            if (mode2 == 18) {
                this.game.setClipping(false);
                // pickedId chooses the name shown on success. pickedFound picks between the
                // failure line and the three success lines, each spaced fontHeight + 2 apart.
                int refineRes = this.game.pickedId;
                int refineIdx = -1;
                if (refineRes >= 0) {
                    refineIdx = refineRes;
                }

                int resultW = boxW - (boxW >> 3);
                int resultH = 12 + 3 * (this.game.fontHeight + 2);
                int resultX = this.game.screenWidth - resultW >> 1;
                int resultY = this.game.screenHeight - resultH >> 1;
                this.game.drawBrightBox(resultX, resultY, resultW, resultH);
                this.game.setColor(16777215);
                String refineA = "";
                String refineB = "";
                String refineC = "";
                if (!this.game.pickedFound) {
                    String failText = "炼制失败！";
                    int failX;
                    this.game.drawCenteredText(failText, resultX + (resultW - this.game.font.stringWidth(failText) >> 1), failX = resultY + (this.game.fontHeight + 2 + 6), 0, 16777215);
                } else {
                    String okText = "恭喜！炼制成功！";
                    String gotText = "你获得了";
                    String itemText = this.game.catalog.names[refineIdx].toString();
                    GameScreen screen1 = this.game;
                    int okX = resultX + (resultW - this.game.font.stringWidth(okText) >> 1);
                    resultY += 6;
                    screen1.drawText(okText, okX, resultY, 20);
                    int gotY;
                    this.game.drawText(gotText, resultX + (resultW - this.game.font.stringWidth(gotText) >> 1), gotY = resultY + (this.game.fontHeight + 2), 20);
                    int itemY;
                    this.game.drawCenteredText(itemText, resultX + (resultW - this.game.font.stringWidth(itemText) >> 1), itemY = gotY + (this.game.fontHeight + 2), 0, 16777215);
                }
            }
        }

        this.game.drawTabTitle(craftX, 5, boxW, "炼制");
    }

    /**
     * Draws the softkey icons at the bottom corners: the left key from playerData.leftKeyIcon and
     * the right key from rightKeyIcon, both animated with animFrameB.
     */
    public void drawFooter() {
        // Mode 11 has its own footer, and the switch below draws nothing for it. When every pick
        // slot is filled, the left corner shows the forge title button instead of the left-key
        // icon.
        if (game.mode == 11) {
            boolean allDone = true;

            for (int slot = 0; slot <= game.pickMax; ++slot) {
                if (game.pickedIds[slot] < 0) {
                    allDone = false;
                    break;
                }
            }

            if (allDone) {
                drawTitle(0, game.screenHeight - 24, "炼制");
            } else {
                int forgeIcon = game.playerData.leftKeyIcon;
                game.drawAnimation(null, game.playerData.leftKeyIcon, game.animFrameB % game.tiles.frameCounts[forgeIcon] + 1, 0, game.screenHeight - game.tiles.heights[forgeIcon], 0, 0);
            }

            int backIcon = game.playerData.rightKeyIcon;
            game.drawAnimation(null, game.playerData.rightKeyIcon, game.animFrameB % game.tiles.frameCounts[backIcon] + 1, game.screenWidth - game.tiles.widths[backIcon], game.screenHeight - game.tiles.heights[backIcon], 0, 0);
        }

        // The cases fall through on purpose. The listed modes draw the left icon and then continue
        // into case 3, which draws the right icon, so mode 3 shows only the right key. Modes 11
        // and 25 match no case.
        switch (game.mode) {
            case 19:
                // On the first tab of a shop with categories, mode 19 shows no softkeys, because
                // the payment or required-item prompt is on screen. Any other tab falls through
                // and shows both keys.
                if (game.tab < game.tabMax && game.tab == 0) {
                    break;
                }
            case 2:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 26:
            case 27:
            case 28:
            case 29:
                int btnIcon = game.playerData.leftKeyIcon;
                game.drawAnimation(null, game.playerData.leftKeyIcon, game.animFrameB % game.tiles.frameCounts[btnIcon] + 1, 0, game.screenHeight - game.tiles.heights[btnIcon], 0, 0);
            case 3:
                int btnIconB = game.playerData.rightKeyIcon;
                game.drawAnimation(null, game.playerData.rightKeyIcon, game.animFrameB % game.tiles.frameCounts[btnIconB] + 1, game.screenWidth - game.tiles.widths[btnIconB], game.screenHeight - game.tiles.heights[btnIconB], 0, 0);
                break;
            default:
                break;
        }

    }

    /**
     * Draws the stateA[3] button sprite at (x, y) and centers the text over it in both directions.
     * drawFooter uses it as the forge confirm button.
     */
    public void drawTitle(int x, int y, String text) {
        int[] stateIds = this.game.state.stateA;
        GameState state = this.game.state;
        int titleIcon = stateIds[3];
        int titleIdx = titleIcon;
        this.game.drawAnimation(null, titleIcon, this.game.animFrame % this.game.tiles.frameCounts[titleIdx] + 1, x, y, 0, 0);
        this.game.drawCenteredText(text, x + (this.game.tiles.widths[titleIdx] - this.game.font.stringWidth(text) >> 1), y + (this.game.tiles.heights[titleIdx] - this.game.fontHeight >> 1), 0, 16777215);
    }
}
