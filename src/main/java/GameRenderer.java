/*
 * Draws one full frame for the canvas: paint picks the screen for game.currentState, then layers
 * the purchase, SMS and pause prompts on top, counts frames per second, prints debug lines and
 * advances game.frame. The constructor builds the sub-screens and stores them on the shared
 * GameScreen, which also carries the Graphics, font, clip flag and painting flag that the helpers
 * read. setClipping and setClipRect record in game.clipped whether a clip is set, so a reset only
 * happens when one is needed. The remaining helpers parse integers and fill arrays.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** @description : 游戏绘制器
 */
public final class GameRenderer
{
    //-----------------------------------
    // 引用 reference
    //-----------------------------------
    GameCanvas      canvas              = null;                     // 游戏画布的引用
    
    GameScreen      game         = null;                     // 游戏屏幕的引用

    //-----------------------------------
    // 变量 variable
    //-----------------------------------
    boolean         initialized         = false;                    // 是否初始化完成

    //[constructor]: 构造 [reference: game, canvas]
    public GameRenderer(GameCanvas canvas, GameScreen screen)
    {
        // 游戏画布
        this.canvas = canvas;
        
        // 游戏屏幕
        this.game = screen;
        
        // Each sub-screen is built with the same GameScreen, so this.game must be assigned before
        // these lines run.
        this.game.promptScreen = new PromptScreen(this.game);
        
        this.game.progressBar = new ProgressBar(this.game);
        
        this.game.screenRenderer = new ScreenRenderer(this.game);
        
        this.game.menuPanel = new MenuPanel(this.game);
        
        this.game.battleRenderer = new ScreenRenderer2(this.game);
        // hud and battleRenderer are one object, so state changed through either reference is seen
        // through the other.
        this.game.hud = this.game.battleRenderer;
        
        this.game.resultScreen = new ResultScreen(this.game);
        // messageBox is the same ResultScreen instance, not a separate dialog.
        this.game.messageBox = this.game.resultScreen;
    }

    //[paint function]: 绘制主画面 [graph]
    final public void paint(Graphics graph)
    {
        // 屏幕不可用
        if (game == null)
            return;

        // 设置 Graphics 引用
        game.graphics = graph;

        // 设置正在绘制画面标志
        game.painting = true;
        
        // 设置无裁减
        setClipping(graph, false);

        // The font is set before any sub-screen measures text. The shake offset below alternates
        // by tick: tickCount 6 gives 0 and tickCount 7 gives -5 pixels.
        graph.setFont(game.font);

        // 震动效果
        if (game.transitionPreferences[3])
            game.graphics.translate(0, game.tickCount % 2 * -1 * 5);

        // Any state value not listed draws nothing here, but the overlays after the switch are
        // still drawn.
        switch (game.currentState)
        {
        // Loading画面
        case 0:
            // 文字颜色
            graph.setColor(0);
            
            String loading = "载入中";

            // Centred by halving the spare space: a canvas 240 wide and text 48 wide give x = 96.
            graph.drawString(
                loading,
                (((Canvas) canvas).getWidth() - game.font.stringWidth(loading)) >> 1,
                (((Canvas) canvas).getHeight() - game.fontHeight) >> 1,
                Graphics.LEFT | Graphics.TOP
            );

            break;
            
        // 场景
        case 100:
            game.screenRenderer.drawCurrentScreen();
            break;

        // 进度画面
        case 200:
            game.progressBar.paint();
            break;

        // 战斗
        case 300:
            game.battleRenderer.renderFrame();
            // The transition draws over the battle frame, and the result screen for screen states
            // 403 and 411 waits until the transition is no longer active.
            game.transition.update();
            switch(game.screenState)
            {
            case 403:
            case 411:
                if (!game.transition.active)
                    game.resultScreen.paint();
                break;
                
            }
            break;

        //商店
        case 500:
            // With no shop object, state 500 draws nothing from this branch.
            if (game.shop != null)
                game.shop.update();
            break;
            
        // 游戏菜单
        case 600:
            if (game.menuPanel != null)
                game.menuPanel.render();
            break;

        // 提示画面
        case 700:
            game.promptScreen.paint();
            break;
        }

        // 购买提示（大雕的牌照）
        if (game.buyPending)
        {
            String msg = "大雕的牌照";
            String cancel = "要";
            if (game.paymentMode)
            {
                String ds = "黄金飞龙";
                // In payment mode the price comes from itemTable.prices at the index findItemIndex
                // returns for the item name; otherwise only the required-item message is shown.
                game.showPurchaseDialog("是否" + "购买" + ds + "？", game.itemTable.prices[game.findItemIndex(ds)]);
            }
            else
                game.showRequiredItem(msg);
        }

        // 购买提示（船夫的旧船票）
        if (game.shipPending)
        {
            String msg = "船夫的旧船票";
            String cancel = "要";
            if (game.paymentMode)
            {
                String ds = "采集精灵";
                game.showPurchaseDialog("是否" + "购买" + ds + "？", game.itemTable.prices[game.findItemIndex(ds)]);
            }
            else
                game.showRequiredItem(msg);
        }

        // 短信发送结果
        if (game.waitingForMore)
        {
            String fs = "发送";
            if (game.paymentMode)
                fs = "付费";
            // When all messages are sent the total is needCount * smsPrice, for example 3 * 2 = 6;
            // otherwise the remaining count is needCount - currentCount.
            if (game.currentCount == game.needCount)
                game.showMessage(fs + "成功，已" + fs + (game.needCount * game.smsPrice) + "元。", false);
            else
                game.showConfirmMessage("短信发送成功" + game.currentCount + "条，还需发送" + (game.needCount - game.currentCount) + "条。资费" + game.smsPrice + "元/条(不含通讯费)。请按左软键继续。");
        }

        // 短信发送中
        if (game.smsSending)
            game.showMessage("请稍候，正在发送第" + (game.currentCount + 1) + "条短信，共需发送" + game.needCount + "条。", false);

        // 暂停
        if (game.pauseRequested)
        {
            String str = "暂停";
            String tips = "请按右软键继续";
            int tipsWidth = game.font.stringWidth(tips);
            // The panel holds two text lines and is padded by 10 on each side: with screenWidth
            // 240 and tipsWidth 98, tipsX is 71 and the panel spans x 61 to 179.
            int lineHeight = game.fontHeight << 1;
            int tipsY = (game.screenHeight - lineHeight) >> 1;
            int tipsX = (game.screenWidth - tipsWidth) >> 1;

            // 背景
            game.drawPanel(tipsX - 10, tipsY - 10, tipsWidth + 20, lineHeight + 20);

            // 暂停
            game.drawOutlinedString(str, (game.screenWidth - game.font.stringWidth(str)) >> 1, tipsY, 0, 13421772);

            // 提示信息
            game.drawOutlinedString(tips, tipsX, tipsY + game.fontHeight, 0, 13421772);
        }

        // 帧速率
        long nowTime = System.currentTimeMillis();
        // Once a second has passed, the frames counted become fps and the counter restarts at 1 so
        // the current frame is counted.
        if (nowTime - game.fpsTimer >= 1000L)
        {
            game.fps = game.frameCounter;
            game.frameCounter = 0x01;
            game.fpsTimer = nowTime;
        }
        else
            game.frameCounter++;
        
        // 调试用
        if (game.debugMode)
        {
            int y, len;
            String line;
            // Resets any clip a sub-screen left set so that the debug text can use the whole
            // screen.
            setClipping(graph, false);
            len = game.debugLines.length;
            // Row i is drawn at i * fontHeight, so null entries are skipped but still keep their
            // row empty.
            for (int i = 0; i < len; i++)
                if (game.debugLines[i] != null)
                    {
                        line = game.debugLines[i];
                        y = i * game.fontHeight;
                        graph.setColor(0xFFFF);
                        graph.fillRect(0, y, game.font.stringWidth(line), game.fontHeight);

                        graph.setColor(0);
                        graph.drawString(line, 0, y, Graphics.LEFT | Graphics.TOP);
                    }
        }

        // 递增Frame
        if((++game.frame) > 999999)
            game.frame = 0; 
        
        // 设置正在绘制画面标志
        game.painting = false;
    }
    
    //[function]: 设置是否禁止裁剪 [graph]
    public void setClipping(Graphics graph, boolean flag)
    {
        // The clip is only reset when turning clipping off while the flag says a clip is set;
        // setClipping(graph, true) only marks the flag and leaves the current clip unchanged.
        if (!flag && game.clipped)
            graph.setClip(0, 0, game.screenWidth, game.screenHeight);
        game.clipped = flag;
    }

    //[function]: 设置截取区域 [graph]
    public void setClipRect(Graphics graph, int x, int y, int width, int height)
    {
        // 设置是否削切
        game.clipped = true;
        // Marks the flag first, so a later setClipping(graph, false) knows it has to reset the
        // clip.
        graph.setClip(x, y, width, height);
    }
    
    //[function]: 字符串转整型数值 [value]
    public int parseInt(String value)
    {
        // 结果
        int num = -1;

        // Any parse failure, including null, returns -1, so "-1" and unparseable text give the
        // same result.
        try
        {
            // 转成整型数值
            num = Integer.parseInt(value);
        }
        catch (Exception e)
        {
        }

        return num;
    }

    // 将数组填充为指定值
    public void fill(int[] array, int value)
    {
        for (int i = 0; i < array.length; i++)
            array[i] = value;
    }

    // 将数组填充为指定值
    public void fill(String[] array, String value)
    {
        for (int i = 0; i < array.length; i++)
            array[i] = value;
    }

    // 将数组填充为指定值
    public void fill(byte[] array, int value)
    {
        // The cast keeps the low 8 bits: a value of 300 stores 44.
        for (int i = 0; i < array.length; i++)
            array[i] = (byte) value;
    }

    // 将数组填充为指定值
    public void fill(short[] array, int value)
    {
        // The cast keeps the low 16 bits: a value of 70000 stores 4464.
        for (int i = 0; i < array.length; i++)
            array[i] = (short) value;
    }
}
