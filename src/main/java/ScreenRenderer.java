/**
 * Draws the current menu or text screen through GameScreen's drawing helpers, with the layout
 * chosen by game.screenId. drawCurrentScreen first fills the screen with bgColor, then dispatches
 * to the cursor menu, the progress list, the sound settings or the result/text screen. Sprite ids
 * come from gameState.keys, and sizes and frame counts come from game.sprites. Most sprites
 * animate with frame % frameCount + 1, so their frames run from 1 to the count. drawCursorMenu
 * also advances game.animStep and game.barFill, so each call moves the arrow animations on.
 */
public final class ScreenRenderer {
    GameScreen game = null;

    public ScreenRenderer(GameScreen game) {
        super();
        this.game = game;
    }

    public final void drawCurrentScreen() {
        this.game.setColor(this.game.bgColor);
        this.game.fillRect(0, 0, this.game.width, this.game.height);
        switch(this.game.screenId) {
            case 0: {
                // A negative background id draws nothing. Example: with screenWidth 240 and a
                // 200-wide sprite, x = (240 - 200) >> 1 = 20, because >> binds looser than minus.
                // With frame 7 and 3 frames, the frame drawn is 7 % 3 + 1 = 2.
                int background = this.game.gameState.keys[1];
                if(background >= 0) {
                    this.game.drawAnimation(null, background, this.game.frame % this.game.sprites.frameCounts[background] + 1, this.game.screenWidth - this.game.sprites.widths[background] >> 1, this.game.screenHeight - this.game.sprites.heights[background] >> 1, 0, 0);
                }

                this.drawCursorMenu();
                break;
            }
            case 100: {
                this.drawProgressMenu();
                break;
            }
            case 200: {
                this.drawSoundMenu();
                break;
            }
            // These ids share one renderer that picks the header per id; any other id shows only
            // the background fill.
            case 300: 
            case 400: 
            case 500: 
            case 600: 
            case 610: 
            case 620: 
            case 630: 
            case 700: 
            case 800: {
                this.drawResultScreen();
                break;
            }
            default: {
                break;
            }
        }
    }

    public final void drawBottomIcon() {
        // Anchored to the bottom-left corner of the screen.
        int icon = this.game.gameState.keys[23];
        this.game.drawAnimation(null, icon, this.game.frame % this.game.sprites.frameCounts[icon] + 1, 0, this.game.screenHeight - this.game.sprites.heights[icon], 0, 0);
    }

    public final void drawTopIcon() {
        // Anchored to the bottom-right corner: x = screenWidth - width and y = screenHeight -
        // height.
        int icon = this.game.gameState.keys[24];
        this.game.drawAnimation(null, icon, this.game.frame % this.game.sprites.frameCounts[icon] + 1, this.game.screenWidth - this.game.sprites.widths[icon], this.game.screenHeight - this.game.sprites.heights[icon], 0, 0);
    }

    public final void drawCursorMenu() {
        // By default the cursor sprite is keys[titleIndex + 2], so titleIndex 3 uses keys[5]. The
        // branches below override this for titleIndex 0 (only while showHint is set) and for 5 to
        // 8. For 6 and 7 the choice also depends on hasWeapon and hasKey, with keys[7] as the
        // fallback.
        int menuIndex = this.game.titleIndex;
        int cursor = this.game.gameState.keys[menuIndex + 2];
        if(menuIndex == 0 && this.game.showHint) {
            cursor = this.game.gameState.keys[8];
        }
        else if(menuIndex == 5) {
            cursor = this.game.gameState.keys[25];
        }
        else if(menuIndex == 6) {
            if(this.game.hasWeapon) {
                cursor = this.game.gameState.keys[16];
            }
            else if(this.game.hasKey) {
                cursor = this.game.gameState.keys[17];
            }
            else {
                cursor = this.game.gameState.keys[7];
            }
        }
        else if(menuIndex == 7) {
            if(this.game.hasKey) {
                cursor = this.game.gameState.keys[17];
            }
            else {
                cursor = this.game.gameState.keys[7];
            }
        }
        else if(menuIndex == 8) {
            cursor = this.game.gameState.keys[7];
        }

        short cursorWidth = this.game.sprites.widths[cursor];
        short cursorHeight = this.game.sprites.heights[cursor];
        // Centred horizontally, with its bottom one eighth of the height above the screen's
        // bottom. Example: height 320 and cursorHeight 40 give y = 320 - 40 - 40 = 240.
        int x = this.game.width - cursorWidth >> 1;
        int y = this.game.height - cursorHeight - (this.game.height >> 3);
        this.game.drawAnimation(null, cursor, this.game.frame % this.game.sprites.frameCounts[cursor] + 1, x, y, 0, 0);
        int leftArrow = this.game.gameState.keys[9];
        // The left arrow's frame is animStep rather than the shared frame counter. animStep rises
        // by one per draw until it reaches the frame count, so the arrow plays once and holds its
        // last frame until animStep is lowered. The arrow sits just left of the cursor, centred on
        // it vertically.
        this.game.drawAnimation(null, leftArrow, this.game.animStep, x - this.game.sprites.widths[leftArrow], y + (cursorHeight - this.game.sprites.heights[leftArrow] >> 1), 0, 0);
        if(this.game.animStep < this.game.sprites.frameCounts[leftArrow]) {
            ++this.game.animStep;
        }

        int rightArrow = this.game.gameState.keys[10];
        this.game.drawAnimation(null, rightArrow, this.game.barFill, x + cursorWidth, y + (cursorHeight - this.game.sprites.heights[rightArrow] >> 1), 0, 0);
        // the right arrow's frame is bounded by the left arrow's frame count
        if(this.game.barFill < this.game.sprites.frameCounts[leftArrow]) {
            ++this.game.barFill;
        }
        else {
            // This branch also pulls barFill down when it is above the bound; for example, 9 with
            // a count of 6 becomes 6.
            this.game.barFill = this.game.sprites.frameCounts[leftArrow];
        }

        if(this.game.showHint) {
            this.drawTopIcon();
            if(menuIndex == 0) {
                int lastLife = this.game.gameState.lives - 1;
            }
        }

        this.drawBottomIcon();
    }

    public final void drawProgressMenu() {
        this.game.setClipping(false);
        // The header box is as wide as the smaller of 4*unitSize + width/4 and width - width/8.
        // Example: width 240 and unitSize 16 give min(64 + 60, 210) = 124. Its height is
        // fontHeight + height/32 + 6.
        int boxWidth = Math.min((this.game.unitSize << 2) + (this.game.width >> 2), this.game.width - (this.game.width >> 3));
        int boxHeight = this.game.fontHeight + (this.game.height >> 5) + 6;
        int boxX = this.game.width - boxWidth >> 1;
        int boxY = this.game.height >> 4;
        this.game.drawBrightBox(boxX, boxY, boxWidth, boxHeight);
        String title = "读取进度";
        this.game.drawCenteredText(title, boxX + (boxWidth - this.game.font.stringWidth(title) >> 1), boxY + (boxHeight - this.game.fontHeight >> 1), 0, 16777215);
        int itemWidth = this.game.width - (this.game.width >> 4);
        int itemY = boxY + boxHeight + 2;
        // The remaining height, minus a bottom reserve of fontHeight + 6, is split into three
        // rows. Example: height 320 and fontHeight 16 give boxY 20, boxHeight 32 and itemY 54, so
        // itemHeight = (320 - 54 - 16 - 6) / 3 = 81. The loop draws pickGroupMax + 1 rows, indexes
        // 0 to pickGroupMax inclusive, and optionTexts must have that many entries.
        int itemHeight = (this.game.height - itemY - this.game.fontHeight - 6) / 3;
        int itemX = this.game.width - itemWidth >> 1;
        int option = 0;
        while(option <= this.game.pickGroupMax) {
            // The selected row gets the mid box and colorSelected; the others get the light box
            // and colorNormal.
            if(this.game.selectedOption == option) {
                this.game.drawMidBox(itemX, itemY, itemWidth, itemHeight);
            }
            else {
                this.game.drawLightBox(itemX, itemY, itemWidth, itemHeight);
            }

            int color = this.game.colorNormal;
            if(this.game.selectedOption == option) {
                color = this.game.colorSelected;
            }

            this.game.setColor(color);
            // text from "[" on goes to a second line
            int bracket = this.game.optionTexts[option].indexOf("[");
            if(bracket == -1) {
                this.game.drawText(this.game.optionTexts[option], itemX + (itemWidth - this.game.font.stringWidth(this.game.optionTexts[option]) >> 1), itemY + (itemHeight - this.game.fontHeight >> 1), 20);
            }
            else {
                // The two lines are placed so that together they are centred in the row. With
                // itemHeight 81 and fontHeight 16 they start 24 and 40 pixels down. The second
                // line is shifted left by half a font height: (itemWidth - w - fontHeight) >> 1,
                // so 225, 100 and 16 give 54 where plain centring would give 62.
                String firstLine = this.game.optionTexts[option].substring(0, bracket);
                String secondLine = this.game.optionTexts[option].substring(bracket);
                this.game.drawText(firstLine, itemX + (itemWidth - this.game.font.stringWidth(firstLine) >> 1), itemY + (itemHeight - (this.game.fontHeight << 1) >> 1), 20);
                this.game.drawText(secondLine, itemX + (itemWidth - this.game.font.stringWidth(secondLine) - this.game.fontHeight >> 1), itemY + (itemHeight - (this.game.fontHeight << 1) >> 1) + this.game.fontHeight, 20);
            }

            itemY += itemHeight + 2;
            ++option;
        }

        this.drawBottomIcon();
        this.drawTopIcon();
    }

    public final void drawSoundMenu() {
        this.game.setClipping(false);
        int boxWidth = Math.min((this.game.unitSize << 2) + (this.game.width >> 2), this.game.width - (this.game.width >> 3));
        int boxHeight = this.game.fontHeight + (this.game.height >> 5) + 6;
        int boxX = this.game.width - boxWidth >> 1;
        int boxY = this.game.height >> 4;
        this.game.drawBrightBox(boxX, boxY, boxWidth, boxHeight);
        String title = "声音设置";
        this.game.drawCenteredText(title, boxX + (boxWidth - this.game.font.stringWidth(title) >> 1), boxY + (boxHeight - this.game.fontHeight >> 1), 0, 16777215);
        // The rows are a fixed 160 pixels wide and two font heights tall, and the pair plus its
        // 2-pixel gap is centred vertically. Example: height 320 and fontHeight 16 give itemHeight
        // 32 and itemY = (320 - 66) >> 1 = 127.
        int itemWidth = 160;
        int itemHeight = this.game.fontHeight << 1;
        int itemX = this.game.width - itemWidth >> 1;
        int itemY = this.game.height - (itemHeight * 2 + 2) >> 1;
        this.game.setClipping(false);
        int option = 0;
        while(option <= 1) {
            if(this.game.soundIndex == option) {
                this.game.drawMidBox(itemX, itemY, itemWidth, itemHeight);
            }
            else {
                this.game.drawLightBox(itemX, itemY, itemWidth, itemHeight);
            }

            if(this.game.soundIndex == option) {
                this.game.setColor(this.game.colorSelected);
            }
            else {
                this.game.setColor(this.game.colorNormal);
            }

            // Each label is the shared base text plus a suffix for option 0 or option 1;
            // soundIndex marks the highlighted row.
            String label = "声音";
            if(option == 0) {
                label = label + "开启";
            }
            else if(option == 1) {
                label = label + "关闭";
            }

            this.game.drawText(label, itemX + (itemWidth - this.game.font.stringWidth(label) >> 1), itemY + (itemHeight - this.game.fontHeight >> 1), 20);
            itemY += itemHeight + 2;
            ++option;
        }

        this.drawBottomIcon();
        this.drawTopIcon();
    }

    public final void drawResultScreen() {
        this.game.setClipping(false);
        int titleHeight = 0;
        int margin = this.game.width >> 4;
        String title = "";
        // Ids 300 and 400 draw only the bottom-right icon, and the other ids except 610 draw both
        // corner icons. Ids 600, 620 and 630 fall through into 610 so that all four use hintText
        // as the header.
        switch(this.game.screenId) {
            case 300: {
                this.drawTopIcon();
                title = this.game.titleText;
                break;
            }
            case 400: {
                this.drawTopIcon();
                title = this.game.infoText;
                break;
            }
            case 500: {
                this.drawBottomIcon();
                this.drawTopIcon();
                title = this.game.headerText;
                break;
            }
            case 600: 
            case 620: 
            case 630: {
                this.drawBottomIcon();
                this.drawTopIcon();
            }
            case 610: {
                title = this.game.hintText;
                break;
            }
            case 700: {
                this.drawBottomIcon();
                this.drawTopIcon();
                title = this.game.noticeText;
                break;
            }
            case 800: {
                this.drawBottomIcon();
                this.drawTopIcon();
                title = this.game.statusText;
                break;
            }
            default: {
                break;
            }
        }

        // An empty header skips the box, leaving titleHeight 0 and margin at width >> 4. With a
        // header, margin is replaced by height >> 4, which also sizes the content box below.
        if(title.length() > 0) {
            int titleWidth = Math.min((this.game.unitSize << 2) + (this.game.width >> 2), this.game.width - (this.game.width >> 3));
            titleHeight = this.game.fontHeight + (this.game.height >> 5) + 6;
            int titleX = this.game.width - titleWidth >> 1;
            margin = this.game.height >> 4;
            this.game.drawBrightBox(titleX, margin, titleWidth, titleHeight);
            this.game.setColor(this.game.colorSelected);
            this.game.drawText(title, this.game.width - this.game.font.stringWidth(title) >> 1, margin + (titleHeight - this.game.fontHeight >> 1), 20);
        }

        // The content box is width - margin wide and height - titleHeight - 2.5*margin tall, with
        // its bottom one margin above the screen's bottom. Example: 240x320 with a 32-high header
        // gives margin 20, a box 220 wide and 238 tall, and boxY 62. Without a header, margin is
        // 15, the box is 283 tall and boxY is 22.
        int boxWidth = this.game.width - margin;
        int boxHeight = this.game.height - titleHeight - (margin << 1) - (margin >> 1);
        int boxX = this.game.width - boxWidth >> 1;
        int boxY = this.game.height - margin - boxHeight;
        // For id 800 the box shrinks to two font heights centred vertically, and the text is
        // centred on the width of lines[0], so lines must have at least one entry.
        if(this.game.screenId == 800) {
            boxHeight = this.game.fontHeight << 1;
            boxY = this.game.height - boxHeight >> 1;
            this.game.drawBrightBox(boxX, boxY, boxWidth, boxHeight);
            this.game.setColor(this.game.colorSelected);
            this.drawItemList(this.game.width - this.game.font.stringWidth(this.game.lines[0]) >> 1, boxY + (boxHeight - this.game.fontHeight >> 1));
        }
        else {
            this.game.drawBrightBox(boxX, boxY, boxWidth, boxHeight);
            this.game.setColor(this.game.colorSelected);
            // The text starts 7 pixels inside the box, and the block of lineCount rows, each
            // fontHeight + 2 tall, is centred vertically.
            this.drawItemList(boxX + 7, boxY + (boxHeight - (this.game.fontHeight + 2) * this.game.lineCount >> 1));
        }

        // These icons are centred horizontally on the box, straddling its top edge (hasCursor) or
        // its bottom edge (hasBadge).
        if(this.game.hasCursor()) {
            int upIcon = this.game.gameState.keys[11];
            this.game.drawAnimation(null, upIcon, this.game.frame % this.game.sprites.frameCounts[upIcon] + 1, boxX + (boxWidth >> 1) - (this.game.sprites.widths[upIcon] >> 1), boxY - (this.game.sprites.heights[upIcon] >> 1), 0, 0);
        }

        if(this.game.hasBadge()) {
            int downIcon = this.game.gameState.keys[12];
            this.game.drawAnimation(null, downIcon, this.game.frame % this.game.sprites.frameCounts[downIcon] + 1, boxX + (boxWidth >> 1) - (this.game.sprites.widths[downIcon] >> 1), boxY + boxHeight - (this.game.sprites.heights[downIcon] >> 1), 0, 0);
        }
    }

    public void drawItemList(int x, int y) {
        int first = this.game.scrollTop;
        int end = this.game.scrollTop + this.game.lineCount >= this.game.lineTotal ? this.game.lineTotal : this.game.scrollTop + this.game.lineCount;
        this.game.setClipping(false);
        int line = first;
        while(line < end) {
            this.game.currentLine = this.game.lines[line];
            this.game.drawText(this.game.currentLine, x, y + (line - first) * (this.game.fontHeight + 2), 20);
            ++line;
        }
    }
}
