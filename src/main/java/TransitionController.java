/**
 * Draws screen transitions over the current frame, driven by flags in game.transitionPreferences
 * and the step counter game.transitionIndex, both held on the GameScreen. The start methods set a
 * pair of flags and reset the step, and update runs runTransition once per frame, which checks
 * each flag in a fixed order. These effects cover the screen in black while active, fade to or
 * from black or white over eight steps, scatter short random lines, flicker white, and label a
 * back prompt. running is cleared when a fade finishes, and setEnabled sets running and active
 * together. The random helpers draw from game.random.
 */
public final class TransitionController
{
    //-----------------------------------
    // 引用 reference
    //-----------------------------------
    GameScreen       game          = null;

    //-----------------------------------
    // 变量 variable
    //-----------------------------------
    boolean          running       = false;                                                 // 是否在运行转场效果

    /**
     * While set, every frame begins with a full black fill followed by a call to onScreenCleared.
     */
    boolean          active        = false;                                                 // 是否激活转场

    public TransitionController(GameScreen game)
    {
        // 设置引用
        this.game = game;
    }

    // 每帧更新
    final public void update()
    {
        // 播放转场效果
        runTransition();
    }

    // 开启渐出效果（逐渐变黑）
    public void startFadeIn()
    {
        // Flag 1 darkens to black over eight frames; flag 0 is cleared because the brightening
        // branch, if still set, would clear flag 1 on its first step.
        game.transitionPreferences[0] = false; // 由黑渐显
        game.transitionPreferences[1] = true; // 渐变到黑
        game.transitionIndex = 0; // 运行编号
    }

    // 开启渐入效果（由黑渐显）
    public void startFadeOut()
    {
        // Flag 0 brightens from black over eight frames; clearing flag 1 stops a darkening run
        // from also stepping transitionIndex in the same frame.
        game.transitionPreferences[0] = true; // 由黑渐显
        game.transitionPreferences[1] = false; // 渐变到黑
        game.transitionIndex = 0; // 运行编号
    }

    // 立即切换为黑屏
    public void startSlideIn()
    {
        game.transitionPreferences[9] = true; // 渐变到黑
        game.transitionPreferences[10] = false; // 由黑渐显
        // Starting at step 8 makes the darkening branch skip the fade, fill black at once and call
        // onScreenCleared because flag 9 is set.
        game.transitionIndex = 8; // 运行编号
    }

    // 开启由黑渐显效果
    public void startSlideOut()
    {
        game.transitionPreferences[9] = false; // 渐变到黑
        game.transitionPreferences[10] = true; // 由黑渐显
        // Flag 10 uses the same brightening branch as flag 0, starting from step 0.
        game.transitionIndex = 0; // 运行编号
    }

    // 是否开启转场效果
    public void setEnabled(boolean flag)
    {
        running = active = flag;
    }

    //[function]: 执行转场效果 []
    public void runTransition()
    {
        // 激活时以黑色覆盖全屏
        if (active)
        {
            // 设置无裁减
            game.setClipping(false);

            // 设置颜色
            game.setColor(0);

            // 绘制填充矩形
            game.fillRect(0, 0, game.screenWidth, game.screenHeight);
            game.onScreenCleared();
        }

        // 渐变效果（下一帧比上一帧亮）: 从黑逐渐淡化到透明
        if (game.transitionPreferences[0] || game.transitionPreferences[10])
            if (game.transitionIndex < 8) // 渐变中
            {
                // Clearing flag 1 here keeps the darkening branch from stepping transitionIndex a
                // second time in this frame.
                game.transitionPreferences[1] = false;
                game.transitionIndex++;

                // 计算alpha: 逐渐增加透明度
                int alpha = Math.max(0, 0xFF - (game.transitionIndex << 5));

                // 设置alpha
                alpha = (alpha << 24) & 0xFF000000;

                // 无限制裁剪
                game.setClipping(false);

                // 创建像素数组
                int pixelCount = game.screenWidth * game.screenHeight;
                // A screen-sized array is allocated on every step, and drawRGB with alpha
                // processing enabled blends it over what is already drawn.
                int[] pixels = new int[pixelCount];

                // 设置像素点颜色
                for (int i = 0; i < pixels.length; i++)
                    pixels[i] = alpha;

                // 绘制像素点
                game.graphics.drawRGB(pixels, 0, game.screenWidth, 0, 0, game.screenWidth, game.screenHeight, true);
            }
            else
            {
                // The next frame after step 8 ends the brightening run and clears both of its
                // flags.
                running = false;

                // 关闭由黑渐显效果
                game.transitionPreferences[0] = false;
                game.transitionPreferences[10] = false;
            }

        // 渐变效果（下一帧比上一帧暗）: 从透明逐渐淡化到黑
        if (game.transitionPreferences[1] || game.transitionPreferences[9])
            if (game.transitionIndex < 8) // 渐变中
            {
                game.transitionIndex++;
                // 计算alpha: 逐渐降低透明度
                int alpha = Math.min(255, game.transitionIndex << 5);

                // 设置alpha
                alpha = (alpha << 24) & 0xFF000000;

                // 无限制裁剪
                game.setClipping(false);

                // 创建像素数组
                int pixelCount = game.screenWidth * game.screenHeight;
                int[] pixels = new int[pixelCount];

                // 设置像素点颜色
                for (int i = 0; i < pixels.length; i++)
                    pixels[i] = alpha;

                // 绘制像素点
                game.graphics.drawRGB(pixels, 0, game.screenWidth, 0, 0, game.screenWidth, game.screenHeight, true);
            }
            else
            {
                // Flags 1 and 9 stay set, so each later frame repeats this solid black fill until
                // they are cleared elsewhere.
                running = false;

                // 设置无裁减
                game.setClipping(false);

                // 设置颜色
                game.setColor(0);

                // 绘制填充矩形
                game.fillRect(0, 0, game.screenWidth, game.screenHeight);

                // 仅立即切换效果结束时通知
                if (game.transitionPreferences[9])
                    game.onScreenCleared();
            }

        if (game.transitionPreferences[2])
            ;

        // Flag 3 drives the shake offset in GameRenderer.paint; nothing is drawn for it here.
        if (game.transitionPreferences[3])
            ;

        // 随机短线效果（稀疏）
        if (game.transitionPreferences[4])
        {
            // 无限制裁剪
            game.setClipping(false);

            // 画笔颜色: 浅灰色，接近白色
            int color = 15658734;

            // 随机偏移
            int offsetX = -10;
            // The -10 offset lets lines start slightly above and left of each cell, so the edges
            // of the screen are covered too.
            int offsetY = -10;

            // 一个区域的宽度
            int cellWidth = game.screenWidth >> 2;

            // 一个区域的高度
            int cellHeight = game.screenHeight >> 1;

            // 小，细长型
            int lineWidth = 1;
            int lineHeight = 4;

            // 设置画笔颜色
            game.setColor(color);
            // The grid runs one cell past the screen edge: on a 240x320 screen the cells are
            // 60x160, which gives 6 columns and 4 rows, so 24 lines of 1x4 pixels.
            for (int y = 0; y <= game.screenHeight + cellHeight; y += cellHeight)
                for (int x = 0; x <= game.screenWidth + cellWidth; x += cellWidth)
                {
                    // 随机的x, y
                    int dx = randomInt(cellWidth) + offsetX + x;
                    int dy = randomInt(cellHeight) + offsetY + y;

                    // 绘制随机直线
                    game.drawLine(dx, dy, dx + lineWidth, dy + lineHeight);
                }
        }

        // 白色闪烁
        if (game.transitionPreferences[5])
            if (game.transitionIndex < 8)
            {
                // Shares transitionIndex with the fades, so running this alongside one advances
                // the step twice per frame; each of the eight steps fills the screen white with a
                // one-in-two chance.
                game.transitionIndex++;
                if (randomInt(2) == 0)
                {
                    // 设置无裁减
                    game.setClipping(false);

                    // 设置颜色
                    game.setColor(16777215);

                    // 绘制填充矩形
                    game.fillRect(0, 0, game.screenWidth, game.screenHeight);
                }
            }
            else
                game.transitionPreferences[5] = false;

        // 返回提示
        if (game.transitionPreferences[6])
            game.drawOutlinedString("返回", 2, game.screenHeight - game.fontHeight - 2, 16777215, 0);

        // 关闭短线效果
        if (game.transitionPreferences[7])
        {
            // Checked before flag 8 is read, so setting flag 7 stops the dense lines in the same
            // frame.
            game.transitionPreferences[4] = false;
            game.transitionPreferences[8] = false;
        }

        // 随机短线效果（密集，偶尔闪屏）
        if (game.transitionPreferences[8])
        {
            // 无限制裁剪
            game.setClipping(false);

            // 画笔颜色: 浅灰色，接近白色
            int color = 15658734;

            // 随机偏移
            int offsetX = -10;
            int offsetY = -10;

            // 一个区域的宽度
            int cellWidth = game.screenWidth >> 3;

            // 一个区域的高度
            int cellHeight = game.screenHeight >> 3;

            // 线段的横纵跨度
            int lineWidth = Math.max(2, cellWidth >> 3);
            // On a 240x320 screen the cells are 30x40 and each line spans 3 by 10 pixels, over a
            // 10 by 10 grid, so 100 lines per frame.
            int lineHeight = Math.max(3, cellHeight >> 2);

            // 设置画笔颜色
            game.setColor(color);
            for (int y = 0; y <= game.screenHeight + cellHeight; y += cellHeight)
                for (int x = 0; x <= game.screenWidth + cellWidth; x += cellWidth)
                {
                    // 随机的x, y
                    int dx = randomInt(cellWidth) + offsetX + x;
                    int dy = randomInt(cellHeight) + offsetY + y;

                    // 绘制随机直线
                    game.drawLine(dx, dy, dx + lineWidth, dy + lineHeight);
                }

            // 百分之一的概率整屏填充
            if (chance(1, 100))
                game.fillRect(0, 0, game.screenWidth, game.screenHeight);
        }

        // 淡出白色
        if (game.transitionPreferences[12])
            if (game.transitionIndex < 8) // 渐变中
            {
                // This flag is cleared on the first step, so the branch draws one frame at the
                // next step and stops unless flag 12 is set again.
                game.transitionPreferences[12] = false;
                game.transitionIndex++;

                // 计算alpha: 逐渐增加透明度的白色图
                int alpha = Math.max(0, 0xFF - (game.transitionIndex << 5));

                // 设置alpha
                alpha = ((alpha << 24) & 0xFF000000) | 0xFFFFFF;

                // 无限制裁剪
                game.setClipping(false);

                // 创建像素数组
                int pixelCount = game.screenWidth * game.screenHeight;
                int[] pixels = new int[pixelCount];

                // 设置像素点颜色
                for (int i = 0; i < pixels.length; i++)
                    pixels[i] = alpha;

                // 绘制像素点
                game.graphics.drawRGB(pixels, 0, game.screenWidth, 0, 0, game.screenWidth, game.screenHeight, true);
            }
            else
            {
                running = false;
                game.transitionPreferences[12] = false;
            }

        // 淡入白色
        if (game.transitionPreferences[13])
            if (game.transitionIndex < 8) // 渐变中
            {
                // The white overlay grows from alpha 32 at step 1 to 255 at step 8.
                game.transitionIndex++;

                // 计算alpha: 逐渐增加不透明度的白色图
                int alpha = Math.min(255, game.transitionIndex << 5);

                // 设置alpha
                alpha = ((alpha << 24) & 0xFF000000) | 0xFFFFFF;

                // 无限制裁剪
                game.setClipping(false);

                // 创建像素数组
                int pixelCount = game.screenWidth * game.screenHeight;
                int[] pixels = new int[pixelCount];

                // 设置像素点颜色
                for (int i = 0; i < pixels.length; i++)
                    pixels[i] = alpha;

                // 绘制像素点
                game.graphics.drawRGB(pixels, 0, game.screenWidth, 0, 0, game.screenWidth, game.screenHeight, true);
            }
            else
            {
                // Flag 13 stays set, so each later frame repeats the solid white fill until it is
                // cleared elsewhere.
                running = false;

                // 设置无裁减
                game.setClipping(false);

                // 设置颜色
                game.setColor(16777215);

                // 绘制填充矩形
                game.fillRect(0, 0, game.screenWidth, game.screenHeight);
            }
    }

    // 生成指定整数范围内的一个随机整数 [value >= 0]
    public int randomInt(int value)
    {
        int rnd = Math.abs(game.random.nextInt());
        // Returns value itself when it is zero or negative, which avoids taking a remainder by
        // zero; otherwise the result is the random number modulo value.
        if (value <= 0)
            return value;
        return rnd % value;
    }

    // 以 numerator/denominator 的概率返回 true
    public boolean chance(int numerator, int denominator)
    {
        // When numerator is at least denominator the result is true without drawing a number;
        // chance(1, 100) is true only when the remainder is 0.
        if (numerator >= denominator)
            return true;
        if ((Math.abs(game.random.nextInt()) % denominator) < numerator)
            return true;
        return false;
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
    public void fill(short[] array, int value)
    {
        // The cast keeps the low 16 bits: a value of 70000 stores 4464.
        for (int i = 0; i < array.length; i++)
            array[i] = (short) value;
    }

    // 将数组填充为指定值
    public void fill(byte[] array, int value)
    {
        // The cast keeps the low 8 bits: a value of 300 stores 44.
        for (int i = 0; i < array.length; i++)
            array[i] = (byte) value;
    }
}
