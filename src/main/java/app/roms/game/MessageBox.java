/*
 * Static one-line ticker at the bottom of the screen. Callers pass up to five lines through the
 * show methods or up to ten through setLines. draw, called once per frame, slides the current line
 * in from the right, holds it, then moves to the next. The setters reset the animation only when
 * the new lines differ from the previous ones, so passing the same text every frame does not
 * restart it.
 */
package app.roms.game;

import app.roms.battle.UiUtil;
import app.roms.render.Graphics;
import app.roms.view.GameView;

public final class MessageBox {
    private static int blinkCounter;
    private static int currentLine;
    private static int lineCount;
    /**
     * Lines to show. The animation only cycles indexes 0 to lineCount-1, so lines must be packed
     * from index 0: with a, null, c the count is 2 and c is never shown.
     */
    private static String[] lines = new String[10];
    private static String[] previousLines = new String[10];
    /**
     * Pixels the current line has moved left from its start just past the right edge. It reaches
     * boxWidth when the line rests at the left padding.
     */
    private static int scrollX;

    /**
     * Black at alpha 0x66, with the same argument order as the fade colour in FadeScreen: red,
     * green, blue, then alpha.
     */
    private static final int backColor = Graphics.argb(0,0,0,0x66);

    /**
     * These start values use UiUtil.barHeight, but draw overwrites all four on every call with a
     * 36-pixel bar sized from the current screen.
     */
    private static int boxX = 0;
    private static int boxY = GameView.getScreenHeight() - UiUtil.barHeight;
    private static int boxWidth = GameView.getScreenWidth();
    private static int boxHeight = UiUtil.barHeight;
    
    public static void clear(){
        assignLines(null, null, null, null, null);
    }
    
    public static void draw(Graphics g){
        int textWidth;
        int x;
        
        // 1のときはスクロールせずに固定
        int textLines = lineCount;
    
        boxX = 0;
        boxY = GameView.getScreenHeight() - 36;
        boxWidth = GameView.getScreenWidth();
        boxHeight = 36;
        
        textWidth = boxWidth + 4;       // 4は間隔
        
        
        int px = boxX+4;    // - パディング
        
        // The test holds while scrollX is below boxWidth. On an 800-wide screen, scrollX goes 0,
        // 64 … 768 and then 832, which is clamped to 800 so the text ends at x 4.
        if (px < (boxX + textWidth) - scrollX){
            scrollX += 64;

            if ((boxX + textWidth) - scrollX <= px){
                scrollX = boxWidth;
            }
        }else if (textLines == 1){
            scrollX = boxWidth;
        }else if (blinkCounter < 20){
            blinkCounter++;
        }else{
            scrollX = 0;
            blinkCounter = 0;
            currentLine++;

            if (currentLine >= textLines){
                currentLine = 0;
            }
        }
        
        x = boxX + textWidth;
        
        int y = boxY + 6;
        
        g.setColor(backColor);      // 背景色
        g.fillRect(boxX, boxY, boxWidth, boxHeight );
        
        // With no lines the text is null, and only the translucent bar is drawn.
        String text = lines[currentLine];
        if (text != null){
            g.setColor(Graphics.rgb(255,255,255));
            g.setFontSize(0);

            g.drawText(text, x - scrollX, y);
        }
        
    }
    
    public static void showOne(String oLine){
        assignLines(oLine, null, null, null, null);
    }

    public static void showTwo(String oLine, String tLine){
        assignLines(oLine, tLine, null, null, null);
    }

    public static void showThree(String oLine, String tLine, String thLine){
        assignLines(oLine, tLine, thLine,null,null);
    }
    
    public static void showFour(String oLine, String tLine, String thLine, String foLine){
        assignLines(oLine, tLine, thLine, foLine, null);
    }
    
    public static void showFive(String oLine, String tLine, String thLine, String foLine, String fiLine){
        assignLines(oLine, tLine, thLine, foLine, fiLine);
    }
    
    /**
     * Entries past index 9 are ignored and missing ones become null. A null array throws
     * NullPointerException at lines_value.length.
     */
    public static void setLines(String[] lines_value){
        for (int i=0; i<previousLines.length;i++){
            previousLines[i] = lines[i];
        }
        
        for (int i=0; i<lines.length;i++){
            if (i < lines_value.length){
                lines[i] = lines_value[i];
            } else {
                lines[i] = null;
            }
        }
    
        lineCount = 0;
    
        for (int i=0; i<lines.length;i++){
            if (lines[i] != null){
                lineCount++;
            }
        }
        
        boolean changed = false;
        for (int i=0; i<lines.length;i++){
            if (!equalStrings(lines[i], previousLines[i])){
                changed = true;
                break;
            }
        }
        if (changed == true){
            scrollX = 0;
            currentLine = 0;
            blinkCounter = 0;
        }
        
    }
    

    private static void assignLines(String oLine, String tLine, String thLine, String foLine, String fiLine){
        
        // The old lines are kept so the change test below can compare against them. Entries 5 to 9
        // are always cleared here.
        for (int i=0; i<previousLines.length;i++){
            previousLines[i] = lines[i];
        }
        
        lines[0] = oLine;
        lines[1] = tLine;
        lines[2] = thLine;
        lines[3] = foLine;
        lines[4] = fiLine;
        lines[5] = null;
        lines[6] = null;
        lines[7] = null;
        lines[8] = null;
        lines[9] = null;
        
        lineCount = 0;
        
        for (int i=0; i<lines.length;i++){
            if (lines[i] != null){
                lineCount++;
            }
        }
        
        boolean changed = false;
        for (int i=0; i<lines.length;i++){
            if (!equalStrings(lines[i], previousLines[i])){
                changed = true;
                break;
            }
        }
        
        if (changed == true){
            scrollX = 0;
            currentLine = 0;
            blinkCounter = 0;
        }
    }
    
    /**
     * Null-safe comparison: two nulls are equal, a single null is not, and otherwise compareTo
     * decides by content.
     */
    private static boolean equalStrings(String left, String right){
        if ( (left == null) && (right != null) ) {
            return false;
        } else if ( (left != null) && (right == null) ) {
            return false;
        } else if ( (left == null) && (right == null) ) {
            return true;
        } else {
            return ((left.compareTo( right) == 0));
        }
    }

    /**
     * Returns the live array, so the caller's writes change what draw shows without resetting the
     * animation or lineCount.
     */
    public static String[] getLines(){
        return lines;
    }
}
