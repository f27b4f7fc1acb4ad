/*
 * Draws and handles a developer menu with two modes, chosen by Game.accountSelect. One mode is an
 * account picker that steps through a fixed table of test accounts. The other is a button screen
 * with title, server and CG-debug boxes, plus arrow areas that change
 * CharacterCreateScreen.clientId. draw only paints the current state, while nextScene reads touch
 * input each frame, updates cursorRow, clientId or Game.cgDebug, and returns either 10 or a scene
 * code from resultCodes. The box hit rectangles in nextScene repeat the coordinates painted in
 * draw, so moving a box means changing both methods.
 */
package app.roms.game;

import android.graphics.Canvas;

import app.roms.battle.UiUtil;
import app.roms.render.Graphics;
import app.roms.view.GameView;

public final class DebugMenuScene extends FadeScreen {
    private int touchRelease;
    private int touchDrag;
    private int frameCount;
    private int pointerY;
    private int pointerX;
    private boolean touchA;
    private boolean touchUp;
    private boolean touchSide;
    private boolean padA;
    private boolean padB;
    private boolean padC;
    private int padX;
    private int padY;
    private int padD;
    private int padE;
    private int resultIndex;
    private final String[][] menuLabels = {
        {"×EffectViwer", "×SoundPlayer", "×DL確認", "サーバー調整", "キャラ調整", "Title"},
        {"タイトルへ"}
    };
    /**
     * Scene codes returned on a selection: row 0 is used in develop mode and row 1 otherwise, and
     * resultIndex picks the column. Only column 5 or 3 of row 0 and column 0 of row 1 are ever
     * reached by nextScene.
     */
    private final int[][] resultCodes = {
        {5100, 5200, 5300, 5000, 5001, 20000},
        {20000}
    };
    /**
     * Start column for each row of resultCodes. Both entries lead to 20000, so a title tap returns
     * 20000 in either mode.
     */
    private final int[] initialIndex = {5, 0};
    private int lastRow = -1;
    /**
     * Index into accountTable, shown by draw and confirmed by nextScene in account-select mode;
     * nextScene wraps it at both ends.
     */
    private int cursorRow = 0;
    /**
     * Test accounts as {id, name, sex, hair style} strings, parsed with Integer.parseInt where
     * they are used. There are 50 rows, with ids from 12600 to 12698 in steps of 2. Sex 0 is shown
     * as 男 and any other value as 女.
     */
    private static final String[][] accountTable = {{"12600", "ソードマン０", "0", "0"}, {"12602", "ソードマン１", "1", "1"}, {"12604", "ソードマン２", "0", "2"}, {"12606", "ソードマン３", "1", "3"}, {"12608", "ソードマン４", "0", "4"}, {"12610", "ソードマン５", "1", "0"}, {"12612", "ソードマン６", "0", "1"}, {"12614", "ソードマン７", "1", "2"}, {"12616", "ソードマン８", "0", "3"}, {"12618", "ソードマン９", "1", "4"}, {"12620", "マジシャン０", "1", "1"}, {"12622", "マジシャン１", "0", "2"}, {"12624", "マジシャン２", "1", "3"}, {"12626", "マジシャン３", "0", "4"}, {"12628", "マジシャン４", "1", "0"}, {"12630", "マジシャン５", "0", "1"}, {"12632", "マジシャン６", "1", "2"}, {"12634", "マジシャン７", "0", "3"}, {"12636", "マジシャン８", "1", "4"}, {"12638", "マジシャン９", "0", "0"}, {"12640", "アコライト０", "0", "2"}, {"12642", "アコライト１", "1", "3"}, {"12644", "アコライト２", "0", "4"}, {"12646", "アコライト３", "1", "0"}, {"12648", "アコライト４", "0", "1"}, {"12650", "アコライト５", "1", "2"}, {"12652", "アコライト６", "0", "3"}, {"12654", "アコライト７", "1", "4"}, {"12656", "アコライト８", "0", "0"}, {"12658", "アコライト９", "1", "1"}, {"12660", "アーチャー０", "1", "3"}, {"12662", "アーチャー１", "0", "4"}, {"12664", "アーチャー２", "1", "0"}, {"12666", "アーチャー３", "0", "1"}, {"12668", "アーチャー４", "1", "2"}, {"12670", "アーチャー５", "0", "3"}, {"12672", "アーチャー６", "1", "4"}, {"12674", "アーチャー７", "0", "0"}, {"12676", "アーチャー８", "1", "1"}, {"12678", "アーチャー９", "0", "2"}, {"12680", "シーフ０", "0", "4"}, {"12682", "シーフ１", "1", "0"}, {"12684", "シーフ２", "0", "1"}, {"12686", "シーフ３", "1", "2"}, {"12688", "シーフ４", "0", "3"}, {"12690", "シーフ５", "1", "4"}, {"12692", "シーフ６", "0", "0"}, {"12694", "シーフ７", "1", "1"}, {"12696", "シーフ８", "0", "2"}, {"12698", "シーフ９", "1", "3"}};

    public DebugMenuScene(){
    }

    @Override
    public final void init(GameView view){
        display = view;
        frameCount = 0;
        // Develop mode picks row 0 column 5, otherwise row 1 column 0. nextScene picks its row
        // with the same developMode test, so row and column match only while the flag is
        // unchanged.
        resultIndex = initialIndex[(Game.developMode ? 0 : 1)];
        graphics = Graphics.create();
        graphics.setSpriteSet(GameView.getBackground().spriteSet);
    }

    @Override
    public final void release(){
        if (graphics != null) {
            graphics.release();
        }
    }

    @Override
    public final void update(){
    }

    @Override
    public final void draw(Canvas canvas){
        // The graphics object is drawn to the canvas before this frame's calls. Everything after
        // acquireLock runs under the GameView lock, which each of the two return paths releases.
        graphics.draw(canvas);
        GameView.acquireLock();
        graphics.release();

        if (Game.accountSelect){
            Graphics g = graphics;
            int areaWidth = GameView.getScreenWidth();
            int areaHeight = GameView.getScreenHeight();
            g.setColorRgb(0, 0, 255);
            g.fillRect(0, 0, areaWidth, areaHeight);
            g.setColorRgb(0xff, 0xff, 0xff);
            g.setFontSize(3);
            int fontHeight = Graphics.getFontHeight(3);
            // Each field is parsed from the table on every frame. The four text lines start at y
            // 100 and step down by the height of font size 3.
            int userId = Integer.parseInt(accountTable[cursorRow][0]);
            String userName = accountTable[cursorRow][1];
            int sex = Integer.parseInt(accountTable[cursorRow][2]);
            int hairStyle = Integer.parseInt(accountTable[cursorRow][3]);


            g.drawText("＜アカウントセレクト＞", 0, 0);
            g.drawText("ID　： " + userId, 50, fontHeight * 0 + 100);
            g.drawText("名前： " + userName, 50, fontHeight * 1 + 100);
            g.drawText("性別： " + ((sex == 0)?("男"):("女")), 50, fontHeight * 2 + 100);
            g.drawText("髪型： " + hairStyle, 50, fontHeight * 3 + 100);

            // [決定], [←] and [→] sit at the bottom centre, top right and bottom right, where
            // nextScene tests for them.
            g.drawTextAligned("[決定]", areaWidth / 2, areaHeight, 34);
            g.drawTextAligned("[←]", areaWidth, 0, 4);
            g.drawTextAligned("[→]", areaWidth, areaHeight, 36);
            GameView.releaseLock();
            return;
        }

        Graphics g = graphics;
        int screenWidth = GameView.getScreenWidth();
        int screenHeight = GameView.getScreenHeight();
        g.setColorRgb(0, 0, 255);
        g.fillRect(0, 0, screenWidth, screenHeight);

        int i = 1;
        g.setFontSize(1);
        g.setColorRgb(0xff, 0xff, 0xff);
        // The box painted here, at 500,80 with size 250x150, is the title hit area in nextScene.
        // The svrInit and CgDbg boxes below likewise match their hit rectangles.
        g.fillRect(500, 80, 250, 150);
        g.setColorRgb(0, 0, 255);
        g.drawTextStyled("title", 625, 155, 2 | 0x10, 1, Graphics.rgb(0x20, 0x20, 0xff));

        i = 1;
        g.setFontSize(i);
        g.setColorRgb(0xff, 0xff, 0xff);
        g.fillRect(320, 80, 150, 150);
        g.setColorRgb(0, 0, 255);
        g.drawTextStyled("svrInit", 395, 155, 2 | 0x10, 1, Graphics.rgb(0x20, 0x20, 0xff));

        i = 1;
        g.setFontSize(i);

        int color1;
        int color2;
        int color3;
        // While Game.cgDebug is set, the CgDbg fill and the text's last colour argument turn red,
        // so the box shows the toggle state.
        if (!Game.cgDebug){
            color2 = Graphics.rgb(255, 255, 255);
            color1 = Graphics.rgb(0, 0, 255);
            color3 = Graphics.rgb(0x20, 0x20, 0xff);
        }else{
            color2 = Graphics.rgb(0xff, 0, 0);
            color1 = Graphics.rgb(0, 0, 255);
            color3 = Graphics.rgb(0xff, 0x20, 0x20);
        }
        g.setColor(color2);
        g.fillRect(45, 80, 80 + 48, 75);
        g.setColor(color1);
        g.drawTextStyled("CgDbg", 45 + 128 / 2, 80 + 75 / 2, 2 | 0x10, 1, color3);

        g.setFontSize(0);
        g.setColorRgb(0xff, 0xff, 0xff);


        g.drawTextAligned("----<< develop version >>----", GameView.getScreenWidth() / 2, 10, 0 | 0x2);

        // Shows the clientId that the arrow areas in nextScene step through.
        g.drawTextAligned("UserID  = " + CharacterCreateScreen.clientId, GameView.getScreenWidth() / 2, 300, 0 | 0x2);



        g.setFontSize(3);

        g.drawText("≪ ←", 0, 300);

        g.drawTextAligned("→ ≫", GameView.getScreenWidth(), 300, 4);

        g.setFontSize(0);
        String[] tags = {"Pc", "Mob", "Npc", "Drp", "Eff", "Ui"};

        g.setFontSize(0);
        g.setColorRgb(0xff, 0xff, 0xff);


        // Run mode and environment names come from Game tables indexed by getVariant and
        // getServerIndex, and pass through GameView.decodeString. These two lines sit 72 and 48
        // pixels above the bottom edge.
        g.drawTextStyled("run:" + GameView.decodeString(Game.runModes[Game.getVariant()]) + "   env:" + GameView.decodeString(Game.envNames[Game.getServerIndex()]), GameView.getScreenWidth() / 2, GameView.getScreenHeight() - (24 * (3)), 2, 1, Graphics.rgb(0,0,0));
        g.drawTextStyled("android " + GameView.getScreenWidth() + "," + GameView.getScreenHeight(), GameView.getScreenWidth() / 2, GameView.getScreenHeight() - (24 * (2)), 2, 1, Graphics.rgb(0,0,0));


        GameView.releaseLock();
    }

    @Override
    public final int nextScene(){

        boolean navigate = false;


        int screenWidth = GameView.getScreenWidth();
        int screenHeight = GameView.getScreenHeight();

        // Only pointer 0 values drive this method. touchA is tested for the menu boxes, touchUp
        // for the account-select buttons and touchSide for the clientId arrow areas.
        touchA = GameView.isTouchEdge(0, 0);
        touchUp = GameView.isTouchHeld(0, 0);
        touchSide = GameView.isTouchFlag(0, 0);

        pointerX = GameView.getTouchX(0, 0);
        pointerY = GameView.getTouchY(0, 0);
        touchDrag = GameView.getTouchDownX(0, 0);
        touchRelease = GameView.getTouchDownY(0, 0);

        padA = GameView.isTouchEdge(1, 1);
        padB = GameView.isTouchHeld(1, 1);
        padC = GameView.isTouchFlag(1, 1);

        padX = GameView.getTouchX(1, 1);
        padY = GameView.getTouchY(1, 1);
        padD = GameView.getTouchDownX(1, 1);
        padE = GameView.getTouchDownY(1, 1);

        int gamepadSelected = 0;
        if (Game.developMode){
            gamepadSelected = 0;
        }else{
            gamepadSelected = 1;
        }
        // Row of resultCodes for this frame, picked by the same developMode test as in init.
        int[] targets = resultCodes[gamepadSelected];


        if (Game.accountSelect){
            // 戻る
            if (UiUtil.isTouchInRect(touchUp, pointerX, pointerY,
                    screenWidth -128, 0,
                    screenWidth, 64)){

                // Stepping back from row 0 wraps to the last row, which is 49 for the 50-entry
                // table.
                cursorRow -= 1;
                if (cursorRow < 0){
                    cursorRow = accountTable.length - 1;
                }
            }
            // 送る
            else if (UiUtil.isTouchInRect(touchUp, pointerX, pointerY,
                    screenWidth -128, screenHeight -64,
                    screenWidth, screenHeight)){

                // Stepping past the last row wraps back to row 0.
                cursorRow += 1;
                if (accountTable.length <= cursorRow){
                    cursorRow = 0;
                }
            }
            // 決定
            else if (UiUtil.isTouchInRect(touchUp, pointerX, pointerY,
                    (screenWidth/2) -128, screenHeight -64,
                    (screenWidth/2) +128, screenHeight)){

                // Confirming copies the row's id into clientId and returns targets[resultIndex],
                // which is 20000 with the starting indexes.
                CharacterCreateScreen.clientId = Integer.parseInt(accountTable[cursorRow][0]);
                navigate = true;
            }
        }
        else{

            // The corners passed to isTouchInRect are those of the drawn title box, 500,80 to
            // 750,230. A tap there returns targets[resultIndex] unchanged.
            if (UiUtil.isTouchInRect(touchA, pointerX, pointerY,
                    500, 80,
                    500+250, 80+150)){
                navigate = true;
            }
            //svr
            else if (UiUtil.isTouchInRect(touchA, pointerX, pointerY,
                    320, 80,
                    320+150, 80+150)){
                // In develop mode a svr tap switches to column 3, giving 5000. Otherwise the index
                // stays 0 and the result is 20000, as with the title box.
                if (Game.developMode) resultIndex = 3;
                navigate = true;
            }else if (UiUtil.isTouchInRect(touchA, pointerX, pointerY, 45, 80, 45 + 128, 80 + 75)){
    			//cgd
                Game.cgDebug = !Game.cgDebug;
        	}
        	else if (UiUtil.isTouchInRect(touchSide, pointerX, pointerY, 0, 290, 60, 380)){
                // clientId is kept between 12200 and 13100 by jumping to the other end instead of
                // carrying the remainder. For example, 12205 minus 10 is 12195, which becomes
                // 13100.
                CharacterCreateScreen.clientId -= 10;
                if (CharacterCreateScreen.clientId < 12200){
                    CharacterCreateScreen.clientId = 13100;
                }
            }
            else if (UiUtil.isTouchInRect(touchSide, pointerX, pointerY, 95, 290, 155, 380)){
                CharacterCreateScreen.clientId -= 1;
                if (CharacterCreateScreen.clientId < 12200){
                    CharacterCreateScreen.clientId = 13100;
                }
            }
            
            else if (UiUtil.isTouchInRect(touchSide, pointerX, pointerY, screenWidth-155, 290, screenWidth-155+60, 380)){
                CharacterCreateScreen.clientId += 1;

                if (13100 < CharacterCreateScreen.clientId)
                {
                    CharacterCreateScreen.clientId = 12200;
                }
            }
            else if (UiUtil.isTouchInRect(touchSide, pointerX, pointerY, screenWidth-60, 290, screenWidth-60+60, 380)){
                // Upward steps wrap the same way: 13095 plus 10 is 13105, which becomes 12200.
                CharacterCreateScreen.clientId += 10;
                if (13100 < CharacterCreateScreen.clientId){
                    CharacterCreateScreen.clientId = 12200;
                }
            }
            else navigate = false;
        }
        frameCount +=1;
        // Any frame without a selection returns 10, including a CgDbg toggle or a clientId step.
        if (navigate) {
            return targets[resultIndex];
        } else {
            return 10;
        }
    }
}
