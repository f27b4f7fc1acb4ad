/*
 * Two labelled soft buttons shared through static labels. Callers set the left (index 0) and right
 * (index 1) text, and drawButtons paints each non-null label on a sprite taken from frame set 0.
 * hitTestButton checks a touch against one button's 80x36 box, raised from the bottom edge by
 * button_space.
 */
package app.roms.game;

import app.roms.battle.Bounds;
import app.roms.render.BitmapImage;
import app.roms.render.Graphics;
import app.roms.resource.ResourceLoader;
import app.roms.view.GameView;

public final class MenuButtons {
    private static String[] labels = new String[2];

    public static String getLabel(int index){
        return labels[index];
    }

    public static void setLabel(int index, String label){
        labels[index] = label;
    }
    
    public static void setLabels(String left, String right){
        labels[0] = left;
        labels[1] = right;
    }
    
    /**
     * Only the button at hit_index is tested, so an index other than 0 or 1 returns false. The box
     * is half-open: on a 480-high screen with button_space 0, the left box covers x 0–79 and y
     * 444–479.
     */
    public static boolean hitTestButton(boolean touched,int touchX,int touchY,int hit_index,int button_space){
        if ( ! touched ){
            return false;
        }
        for (int i = 0;i < 2;i+=1){
            if (i == hit_index){
                int x1 = ((i==0)?(0):(GameView.getScreenWidth()-80));
                int y1 = GameView.getScreenHeight()-(36+button_space);
                if (x1 <= touchX && touchX < x1 + 80 && y1 <= touchY && touchY < y1 + 36){
                    return true;
                }
            }
        }
        return false;
    }
    
    public static void drawButtons(Graphics g,int inheritSpacing){
        int buttonX = 0;
        int buttonY = 0;
        int flags = 0;

        BitmapImage bitmapImage = (BitmapImage)ResourceLoader.get(Game.frameSets[0].handle);
        Bounds sprite_src = Game.frameSets[0].cellAt(9000,1);
        for (int index = 0;index < 2;++index) {
            String label = labels[index];
            if (label != null) {
                // In frame state 0 the buttons sit at the bottom corners, and the right one is
                // drawn with transform flag 1. In any other state both are drawn at x 0 with flag
                // 0: the left one at the bottom and the right one at the top.
                if (GameView.getFrameStateB() == 0) {
                    if (index == 0) {
                        buttonX = 0;
                        buttonY = GameView.getScreenHeight() - (inheritSpacing + 36);
                        flags = 0;
                    } else {
                        buttonX = GameView.getScreenWidth() - 80;
                        buttonY = GameView.getScreenHeight() - (inheritSpacing + 36);
                        flags = 1;
                    }
                } else {
                    if (index == 0) {
                        buttonY = GameView.getScreenHeight() - (inheritSpacing + 36);
                    } else {
                        buttonY = 0;
                    }
                    flags = 0;
                    buttonX = 0;
                }
                g.drawImageTransformed(bitmapImage, buttonX, buttonY, sprite_src.srcX, sprite_src.srcY, sprite_src.width, sprite_src.height, flags);
                g.setColorRgb(255,255,255);
                g.setFontSize(0);
                // The label is centred on the sprite's width, not on the 80-pixel hit box, and
                // placed 4 pixels below the button's top.
                g.drawTextStyled(label, (buttonX + sprite_src.width / 2), (buttonY + 4), 2, 3, Graphics.rgb(0,0x33,0x99));
            }
        }
    
    
    }

}
