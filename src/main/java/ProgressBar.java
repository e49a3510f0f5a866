/**
 * Paints one frame of a loading screen on the shared GameScreen. It clears the screen, calls
 * loadStep, and draws a full-width bar along the bottom edge filled in proportion to loadProgress
 * over loadTotal, with that value printed beside the fill. Each paint may advance loadProgress on
 * the canvas, so the bar moves only as often as paint runs.
 */
public final class ProgressBar {
    GameScreen canvas = null;

    public ProgressBar(GameScreen gameCanvas) {
        this.canvas = gameCanvas;
    }

    public final void paint() {
        this.canvas.setClipping(false);
        this.canvas.setColor(0);
        this.canvas.fillRect(0, 0, this.canvas.screenWidth, this.canvas.screenHeight);
        this.canvas.loadStep();
        int barWidth = this.canvas.screenWidth;
        int barHeight = 8;
        int barX = this.canvas.screenWidth - barWidth >> 1;
        int barY = this.canvas.screenHeight - barHeight;
        this.canvas.setColor(3355443);
        this.canvas.fillRect(barX, barY, barWidth, barHeight);
        this.canvas.setColor(16777215);
        // shown progress never trails the target by more than maxLag and otherwise creeps up by one per frame
        int minProgress = this.canvas.loadTarget - this.canvas.maxLag;
        // Example: target 80, maxLag 10 and progress 50 jump to 70, then progress rises one per
        // paint to 80.
        if (this.canvas.loadProgress < minProgress) {
            this.canvas.loadProgress = this.canvas.loadTarget - this.canvas.maxLag;
        } else if (this.canvas.loadProgress < this.canvas.loadTarget) {
            this.canvas.loadProgress++;
        }
        int scaled = this.canvas.loadProgress * barWidth;
        int total = this.canvas.loadTotal;
        // loadTotal must be non-zero; screen width 240, progress 30 and total 100 give a 72-pixel
        // fill.
        int fillWidth = scaled / total;
        int fillHeight = 6;
        int dx1 = barX + 1;
        int dy1 = barY + 1;
        this.canvas.fillRect(dx1, dy1, fillWidth, fillHeight);
        int labelSpan = this.canvas.charWidth << 2;
        int centerX = this.canvas.screenWidth - labelSpan >> 1;
        int lineY = dy1 - 1;
        StringBuffer sb = new StringBuffer();
        String percentText = sb.append(this.canvas.loadProgress).append("%").toString();
        int dx2 = this.canvas.font.stringWidth(percentText);
        // The label's right edge lines up with the end of the fill.
        int dx = dx1 + fillWidth - dx2;
        int textY = this.canvas.screenHeight - fillHeight - this.canvas.fontHeight;
        this.canvas.drawText(percentText, dx, textY, 20);
    }
}
