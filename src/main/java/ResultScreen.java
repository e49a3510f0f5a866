import javax.microedition.lcdui.Graphics;

// The map message box (GameScreen field messageBox): the dialogue lines of script opcode 0, drawn by
// GameRenderer in the map states 403/411. EventRunner counts elapsed while running and drives it with
// opcodes 4 open, 5 close, 6 clear, 7 advance and 8 (nextIndex).
public final class ResultScreen {

    GameScreen game = null;
    boolean running = false;
    int elapsed = 0;
    boolean modal = false;
    boolean autoClose = false;
    StringBuffer[] texts = null;
    byte[] faces = null;
    short[] extras = null;
    int index = 0;
    String[] lines = null;
    int autoCloseTicks = 30;
    boolean keyDown = true;

    public ResultScreen(GameScreen game) {
        this.game = game;
    }

    // Shows the box again (after close) on the current line
    public void open() {
        if (this.texts != null && this.texts.length > 0) {
            this.running = true;
            this.game.screenState = 403;
        }
    }

    // Hides the box and gives control back to the map; the lines stay
    public void close() {
        this.running = false;
        if (this.game.screenState == 403 || this.game.screenState == 411) {
            this.game.screenState = 401;
        }
    }

    // Drops all lines
    public void clear() {
        this.texts = null;
        this.faces = null;
        this.extras = null;
        this.lines = null;
        this.index = 0;
        this.elapsed = 0;
    }

    // Next line; after the last one the box closes and is emptied
    public void advance() {
        this.elapsed = 0;
        this.index++;
        if (this.texts == null || this.index >= this.texts.length) {
            this.close();
            this.clear();
        } else {
            this.refresh();
        }
    }

    // Script id attached to the current line (-1 = none)
    public int nextIndex() {
        if (this.extras != null && this.index >= 0 && this.index < this.extras.length) {
            return this.extras[this.index];
        }
        return -1;
    }

    // Re-reads the current line and breaks it into lines that fit the box
    public void refresh() {
        if (this.texts == null || this.texts.length == 0) {
            this.lines = null;
            return;
        }
        if (this.index < 0 || this.index >= this.texts.length) {
            this.index = 0;
        }
        this.running = true;
        this.keyDown = true;
        String text = this.texts[this.index] == null ? "" : this.texts[this.index].toString();
        int width = this.game.screenWidth - 16;
        if (this.faces != null && this.faces[this.index] >= 0) {
            width -= this.game.screenWidth >> 2;
        }
        if (width < 16) {
            width = 16;
        }
        String[] buffer = new String[text.length() + 1];
        int count = 0;
        int start = 0;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (c == '\n') {
                buffer[count++] = text.substring(start, i);
                start = i + 1;
            } else if (i > start && this.game.font.substringWidth(text, start, i - start + 1) > width) {
                buffer[count++] = text.substring(start, i);
                start = i;
                continue;
            }
            i++;
        }
        if (start < text.length() || count == 0) {
            buffer[count++] = text.substring(start);
        }
        this.lines = new String[count];
        for (i = 0; i < count; i++) {
            this.lines[i] = buffer[i];
        }
    }

    public void paint() {
        if (!this.running || this.texts == null || this.index >= this.texts.length) {
            return;
        }
        if (this.lines == null) {
            this.refresh();
        }
        // A modal line waits for a new press of 5/FIRE (the key that opened it must be let go first),
        // an auto-closing one for its time. The logic frame clears held before painting, so pressed is read.
        boolean down = this.game.pressed[5] || this.game.pressed[18];
        if (this.modal && down && !this.keyDown) {
            this.advance();
            this.keyDown = true;
            return;
        }
        this.keyDown = down;
        if (this.autoClose && this.elapsed >= this.autoCloseTicks) {
            this.advance();
            return;
        }
        Graphics g = this.game.graphics;
        if (g == null) {
            return;
        }
        int lineHeight = this.game.fontHeight + 2;
        int rows = Math.max(3, this.lines.length);
        int boxH = rows * lineHeight + 8;
        int boxY = this.game.screenHeight - boxH - 2;
        int boxX = 2;
        int boxW = this.game.screenWidth - 4;
        g.setClip(0, 0, this.game.screenWidth, this.game.screenHeight);
        g.setColor(0x102040);
        g.fillRect(boxX, boxY, boxW, boxH);
        g.setColor(0xFFFFFF);
        g.drawRect(boxX, boxY, boxW - 1, boxH - 1);
        int textX = boxX + 6;
        if (this.faces != null && this.faces[this.index] >= 0) {
            int faceW = this.game.screenWidth >> 2;
            this.game.drawAnimation((Graphics) null, this.faces[this.index], 1, boxX + 4, boxY + 4, 0, 0);
            textX += faceW;
        }
        g.setFont(this.game.font);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < this.lines.length; i++) {
            g.drawString(this.lines[i], textX, boxY + 4 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        if (this.modal && (this.game.tickCount & 4) == 0) {
            g.fillTriangle(boxX + boxW - 12, boxY + boxH - 10, boxX + boxW - 4, boxY + boxH - 10, boxX + boxW - 8, boxY + boxH - 5);
        }
    }
}
