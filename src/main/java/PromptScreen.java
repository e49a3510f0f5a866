/**
 * Paints the screen for the current canvas.subPhase. Phases 1 and 2 centre the first or second
 * logo picture on a filled background. Phase 3 shows a boxed prompt with two answer labels, and
 * phase 4 plays a centred animation with a hint text in the bottom-right corner. Any other phase
 * draws nothing. What phases 3 and 4 show depends on gameState.vars and the canvas loading flag.
 */
public final class PromptScreen {
    GameScreen canvas = null;

    public PromptScreen(GameScreen gameCanvas) {
        this.canvas = gameCanvas;
    }

    public final void paint() {
        int c = -1;
        switch (this.canvas.subPhase) {
            case 3:
                // The prompt is drawn only while vars[15] is non-negative; otherwise this phase
                // leaves the screen as it was.
                if (this.canvas.gameState.vars[15] >= 0) {
                    this.canvas.setColor(0);
                    this.canvas.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
                    this.canvas.setClipping(false);
                    String promptText = "\u5f00\u542f\u58f0\u97f3\uff1f";
                    // While loading, the box shows the alternate text, and the two answer labels
                    // below are left out.
                    if (this.canvas.loading) {
                        promptText = "\u8f7d\u5165\u4e2d";
                    }
                    int stringWidth = this.canvas.font.stringWidth(promptText);
                    int height = this.canvas.fontHeight << 1;
                    // The box is 80 pixels narrower than the screen unless the text needs more: on
                    // a 240-wide screen, text 60 wide gives 160 and text 170 wide gives 176.
                    int width = Math.max(this.canvas.screenWidth - 80, stringWidth + 6);
                    int startX = this.canvas.screenWidth - width >> 1;
                    // box sits at the golden-ratio height of the screen
                    int startY = this.canvas.screenHeight * 618 / 1000 - (height >> 1);
                    this.canvas.drawLightBox(startX, startY, width, height);
                    this.canvas.setColor(16777215);
                    this.canvas.drawText(promptText, startX + (width - stringWidth >> 1), startY + (height - this.canvas.fontHeight >> 1), 20);
                    if (!this.canvas.loading) {
                        // One label sits at the bottom-left corner and the other one character
                        // width in from the bottom-right.
                        this.canvas.drawCenteredText("\u662f", 2, this.canvas.screenHeight - this.canvas.fontHeight - 2, 0, 16777215);
                        this.canvas.drawCenteredText("\u5426", this.canvas.screenWidth - this.canvas.charWidth - 2, this.canvas.screenHeight - this.canvas.fontHeight - 2, 0, 16777215);
                    }
                    break;
                }
                break;
            case 4:
                // vars[0] selects the animation; when it is negative the clear and the animation
                // are skipped, but the hint is still drawn.
                int c2 = this.canvas.gameState.vars[0];
                if (c2 >= 0) {
                    this.canvas.setColor(0);
                    this.canvas.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
                    // The elapsed counter is passed as the frame, so the animation advances with
                    // it.
                    int frame = this.canvas.elapsed;
                    // Subtracting the animation size and halving centres it: a 240-wide screen and
                    // width 100 put it at x 70.
                    int w = this.canvas.screenWidth - this.canvas.animations.widths[c2];
                    int h = this.canvas.screenHeight - this.canvas.animations.heights[c2];
                    this.canvas.drawAnimation(null, c2, frame, w >> 1, h >> 1, 0, 0);
                }
                this.canvas.setClipping(false);
                this.canvas.setColor(16777215);
                String skipHint = "\u8df3\u8fc7";
                int skipHintW = this.canvas.font.stringWidth(skipHint);
                this.canvas.drawText(skipHint, this.canvas.screenWidth - skipHintW - 2, this.canvas.screenHeight - this.canvas.fontHeight - 2, 20);
                break;
            case 1:
                this.canvas.setClipping(false);
                this.canvas.setColor(16777215);
                this.canvas.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
                short picW = this.canvas.pictures.getWidth(this.canvas.firstLogo);
                short picH = this.canvas.pictures.getHeight(this.canvas.firstLogo);
                int picX = this.canvas.screenWidth - picW >> 1;
                int picY = this.canvas.screenHeight - picH >> 1;
                this.canvas.drawPicture(null, this.canvas.firstLogo, picX, picY, 0, 0, picW, picH, false);
                break;
            case 2:
                this.canvas.setClipping(false);
                this.canvas.setColor(16777215);
                this.canvas.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
                // picW, picH, picX and picY are declared in case 1 and stay in scope across the
                // switch, so here they are only reassigned.
                picW = this.canvas.pictures.getWidth(this.canvas.secondLogo);
                picH = this.canvas.pictures.getHeight(this.canvas.secondLogo);
                picX = this.canvas.screenWidth - picW >> 1;
                picY = this.canvas.screenHeight - picH >> 1;
                this.canvas.drawPicture(null, this.canvas.secondLogo, picX, picY, 0, 0, picW, picH, false);
                break;
            default:
                break;
        }
    }
}
