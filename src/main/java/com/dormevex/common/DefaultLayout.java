/*
 * Computes default screen rectangles for a virtual game pad, the emulator's game frame, a menu
 * button and three function buttons. It writes them into a Rect array indexed by the INDEX_* slot
 * constants. getDefaultLayout fixes the order: it lays out the pad with either the plain or the
 * X/Y size tables, then passes the height the pad leaves free in portrait to the game-frame
 * placement. After that it places the top-row buttons, rebuilds the A+B combo rect and snaps rects
 * to a grid. Base sizes are unitless table values scaled by defaultDpi and truncated to whole
 * pixels; public helpers also report one item's default size, size the game frame, snap or clamp a
 * rect, and shift a whole layout to another screen height or width.
 */
package com.dormevex.common;

import android.graphics.Rect;

import com.dormevex.engine.EmuEngine;

public class DefaultLayout {
    /**
     * Number of layout slots: the INDEX_* constants run from 0 to 15 and ITEM_NAME has one entry
     * per slot, so an array of this length can hold every item.
     */
    public static final int MAX_RECT = 16;

    /**
     * Slot numbers into the rects array and into ITEM_NAME; ITEM_NAME lists its names in this same
     * order, so renumbering a slot means reordering that array too.
     */
    public static final int INDEX_BUTTON_DPAD = 0;
    public static final int INDEX_BUTTON_A = 1;
    public static final int INDEX_BUTTON_B = 2;
    public static final int INDEX_BUTTON_START = 3;
    public static final int INDEX_BUTTON_SELECT = 4;
    public static final int INDEX_BUTTON_L = 5;
    public static final int INDEX_BUTTON_R = 6;
    public static final int INDEX_BUTTON_AB = 7;
    public static final int INDEX_BUTTON_MENU = 8;
    public static final int INDEX_GAME_FRAME = 9;
    public static final int INDEX_QUICK_SAVE = 10;
    public static final int INDEX_QUICK_LOAD = 11;
    public static final int INDEX_FAST_FORWARD = 12;
    public static final int INDEX_BUTTON_X = 13;
    public static final int INDEX_BUTTON_Y = 14;
    public static final int INDEX_BUTTON_YB = 15;

    /**
     * Size levels passed as vpadSize; every size switch in this class sends an unlisted value to
     * the NORMAL tables.
     */
    public static final int VPAD_SIZE_SMALLEST = -2;
    public static final int VPAD_SIZE_SMALL = -1;
    public static final int VPAD_SIZE_NORMAL = 0;
    public static final int VPAD_SIZE_LARGE = 1;
    public static final int VPAD_SIZE_LARGEST = 2;
    /**
     * Only the two item-size lookups match this level: it gives zero size to every pad and
     * function item while the menu button keeps its normal size. The layout switches treat it as
     * NORMAL through their default branch.
     */
    private static final int VPAD_SIZE_HIDE = -100;

    /**
     * Bit flags tested with flagOn: LAYOUT_ENABLE_LR lets L and R get a size, and LAYOUT_ENABLE_XY
     * switches to the X/Y tables and layout.
     */
    public static final int LAYOUT_EDITMODE = 0x01;
    public static final int LAYOUT_KEEP_DEFRES = 0x02;
    public static final int LAYOUT_ENABLE_LR = 0x04;
    public static final int LAYOUT_ENABLE_XY = 0x08;
    /**
     * Grid step in base units, not a flag; getDefaultLayout multiplies it by defaultDpi before
     * snapping rects, e.g. 8 at a dpi of 2.0 gives a 16-pixel grid.
     */
    public static final int LAYOUT_UNIT = 8;

    /**
     * True when any bit of mask is set in flag, so a mask of several bits passes even if only one
     * of them is on.
     */
    public static boolean flagOn(int flag, int mask) {
        return (flag & mask) != 0;
    }

    /**
     * Negative markers for frameScale, compared by exact float equality; any other value is used
     * directly as a multiplier of the source bitmap size.
     */
    public static final float FRAME_SCALE_AUTO = -1.0f;
    public static final float FRAME_SCALE_FORCEFULLSCREEN = -2.0f;
    public static final float FRAME_SCALE_AUTO_INT = -3.0f;

    public static final int MARGIN_SIZE_NORMAL = 0;
    public static final int MARGIN_SIZE_LARGE = 1;
    public static final int MARGIN_SIZE_LARGEST = 2;

    /**
     * ASPECT_RATIO_DEF keeps the bitmap's own width; the other two derive the width from the
     * bitmap height.
     */
    public static final int ASPECT_RATIO_DEF = 0;
    public static final int ASPECT_RATIO_4_3 = 1;
    public static final int ASPECT_RATIO_16_9 = 2;

    /**
     * rects must have at least MAX_RECT entries because slot 15 is written. The steps run in a
     * fixed order: the pad comes first because it yields the portrait height the frame is centred
     * in, the A+B combo comes after the pad because it reads A and B, and snapping comes last so
     * it sees every final rect.
     */
    protected static void getDefaultLayout(Rect[] rects,
            int screenWidth, int screenHeight, float defaultDpi, float frameScale, int aspectRatio,
            int vpadSize, int argLayoutFlag) {

        int flagLayout = argLayoutFlag;
        int portraitHeight;
        if (!flagOn(flagLayout, LAYOUT_ENABLE_XY)) {
            // In portrait this returns the height left above the pad, or above the L/R row when L
            // and R are shown; in landscape it returns screenHeight, so the frame centres on the
            // full screen.
            portraitHeight = getVpadLayout(rects, screenWidth, screenHeight, defaultDpi, vpadSize, flagLayout);
        } else {
            portraitHeight = getVpadLayoutXY(rects, screenWidth, screenHeight, defaultDpi, vpadSize, flagLayout);
        }

        // The layout flag is passed on so getGameFrameSize sees the same options when sizing the
        // frame.
        getGameFrameLayout(rects, screenWidth, screenHeight, frameScale, aspectRatio, portraitHeight, flagLayout);

        getMenuButtonLayout(rects, screenWidth, screenHeight, defaultDpi, vpadSize);

        getFuncButtonLayout(rects, screenWidth, screenHeight, defaultDpi, vpadSize);

        // Replaces the thin strip the pad layout put between A and B with a rect centred between
        // the two buttons, or empties it when either button is empty.
        getCustomABYB(rects[INDEX_BUTTON_A], rects[INDEX_BUTTON_B], rects[INDEX_BUTTON_AB]);

        // Truncated to whole pixels; a defaultDpi below 0.125 gives 0 here, and snapping a
        // non-empty item with a unit of 0 throws ArithmeticException from the modulo.
        float uniOfLayout = (LAYOUT_UNIT * defaultDpi);
        // Null slots are skipped; trim decides per slot index whether to snap size and position,
        // position only, or nothing.
        for (int i = 0; i < rects.length; i++) {
            if (rects[i] != null) {
                trim(rects[i], (int) uniOfLayout, i);
            }
        }
    }

    /**
     * Places a square menu button flush with the top-right corner, its side being the level's menu
     * width times defaultDpi; e.g. NORMAL at dpi 2.0 gives an 80-pixel square from screenWidth -
     * 80 to screenWidth.
     */
    private static void getMenuButtonLayout(Rect[] rects,
            int screenWidth, int screenHeight, float defaultDpi, int vpadSize) {

        int BUTTON_WIDTH;
        switch (vpadSize) {
            case VPAD_SIZE_SMALLEST:
                BUTTON_WIDTH = SMALLEST_MENU_BUTTON_WIDTH;
                break;
            case VPAD_SIZE_SMALL:
                BUTTON_WIDTH = SMALL_MENU_BUTTON_WIDTH;
                break;
            case VPAD_SIZE_NORMAL:
            default:
                BUTTON_WIDTH = NORMAL_MENU_BUTTON_WIDTH;
                break;
            case VPAD_SIZE_LARGE:
                BUTTON_WIDTH = LARGE_MENU_BUTTON_WIDTH;
                break;
            case VPAD_SIZE_LARGEST:
                BUTTON_WIDTH = LARGEST_MENU_BUTTON_WIDTH;
                break;
        }

        // Scaled and truncated once, and the same pixel value serves as both width and height.
        BUTTON_WIDTH = (int) (BUTTON_WIDTH * defaultDpi);

        rects[INDEX_BUTTON_MENU] = new Rect(
                screenWidth - BUTTON_WIDTH,
                0,
                screenWidth,
                BUTTON_WIDTH);
    }

    /**
     * Places quick save, quick load and fast forward as squares along the top edge. Quick save
     * starts at x 0, and quick load follows after a gap of FUNC_BUTTON_SPACE times defaultDpi.
     * Fast forward is measured from the right so it ends one gap plus one menu-button width before
     * the edge, clear of the menu button. At NORMAL and dpi 1.0 save spans 0..40, load 92..132 and
     * fast forward screenWidth-132..screenWidth-92.
     */
    private static void getFuncButtonLayout(Rect[] rects,
            int screenWidth, int screenHeight, float defaultDpi, int vpadSize) {

        int BUTTON_WIDTH;
        // BUTTON_HEIGHT takes the menu button's width and is used only to keep fast forward left
        // of the menu button; each square's height is BUTTON_WIDTH.
        int BUTTON_HEIGHT;
        switch (vpadSize) {
            case VPAD_SIZE_SMALLEST:
                BUTTON_WIDTH = SMALLEST_FUNC_BUTTON_WIDTH;
                BUTTON_HEIGHT = SMALLEST_MENU_BUTTON_WIDTH;
                break;
            case VPAD_SIZE_SMALL:
                BUTTON_WIDTH = SMALL_FUNC_BUTTON_WIDTH;
                BUTTON_HEIGHT = SMALL_MENU_BUTTON_WIDTH;
                break;
            case VPAD_SIZE_NORMAL:
            default:
                BUTTON_WIDTH = NORMAL_FUNC_BUTTON_WIDTH;
                BUTTON_HEIGHT = NORMAL_MENU_BUTTON_WIDTH;
                break;
            case VPAD_SIZE_LARGE:
                BUTTON_WIDTH = LARGE_FUNC_BUTTON_WIDTH;
                BUTTON_HEIGHT = LARGE_MENU_BUTTON_WIDTH;
                break;
            case VPAD_SIZE_LARGEST:
                BUTTON_WIDTH = LARGEST_FUNC_BUTTON_WIDTH;
                BUTTON_HEIGHT = LARGEST_MENU_BUTTON_WIDTH;
                break;
        }

        BUTTON_WIDTH = (int) (BUTTON_WIDTH * defaultDpi);
        BUTTON_HEIGHT = (int) (BUTTON_HEIGHT * defaultDpi);

        // Pixel gap both between the first two buttons and between fast forward and the menu
        // button.
        final int BUTTON_DIFF = (int) (FUNC_BUTTON_SPACE * defaultDpi);

        int x;
        x = 0;
        rects[INDEX_QUICK_SAVE] = new Rect(
                x,
                0,
                x + BUTTON_WIDTH,
                BUTTON_WIDTH);

        x += (BUTTON_WIDTH + BUTTON_DIFF);
        rects[INDEX_QUICK_LOAD] = new Rect(
                x,
                0,
                x + BUTTON_WIDTH,
                BUTTON_WIDTH);

        // Counts back from the right edge past the menu width, one gap and the button's own width,
        // so the button's right edge lands one gap left of the menu button.
        x = screenWidth - BUTTON_HEIGHT - BUTTON_DIFF - BUTTON_WIDTH;

        rects[INDEX_FAST_FORWARD] = new Rect(
                x,
                0,
                x + BUTTON_WIDTH,
                BUTTON_WIDTH);
    }

    /**
     * Positions the frame sized by getGameFrameSize. It is centred horizontally, and vertically it
     * is centred within portraitHeight in portrait or within the screen in landscape; a forced
     * full-screen frame sits at the origin. Only y is clamped to 0 when the frame is taller than
     * its region, so a frame wider than the screen gets a negative left edge.
     */
    private static void getGameFrameLayout(Rect[] rects,
            int screenWidth, int screenHeight, float frameScale, int aspectRatio, int portraitHeight, int argLayoutFlag) {

        final Rect SIZE = getGameFrameSize(screenWidth, screenHeight, frameScale, aspectRatio, argLayoutFlag);
        int x, y;

        if (frameScale == FRAME_SCALE_AUTO) {

            // In portrait the vertical centre uses the region above the pad, e.g. portraitHeight
            // 1683 and a frame 945 tall give y = (1683 - 945) / 2 = 369.
            if (screenWidth < screenHeight) {

                x = (screenWidth - SIZE.width()) / 2;
                y = (portraitHeight - SIZE.height()) / 2;
            } else {

                x = (screenWidth - SIZE.width()) / 2;
                y = (screenHeight - SIZE.height()) / 2;
            }
        } else if (frameScale == FRAME_SCALE_FORCEFULLSCREEN) {

            // The origin matches getGameFrameSize, which returns exactly the screen size in this
            // mode.
            x = 0;
            y = 0;
        } else {

            x = (screenWidth - SIZE.width()) / 2;
            if (screenWidth < screenHeight) {

                y = (portraitHeight - SIZE.height()) / 2;
            } else {

                y = (screenHeight - SIZE.height()) / 2;
            }
        }

        // A frame taller than its region would get a negative y; it is pinned to the top instead,
        // so it extends downward over the pad area.
        if (y < 0) {
            y = 0;
        }

        rects[INDEX_GAME_FRAME] = new Rect(
                x,
                y,
                x + SIZE.width(),
                y + SIZE.height());
    }

    /**
     * Gives every pad and function slot an empty rect at the origin, leaving the menu and game
     * frame slots untouched. It returns the full screen height so the frame can be centred on the
     * whole screen.
     */
    protected static int getVPadLayoutForHide(Rect[] rects,
            int screenWidth, int screenHeight) {

        rects[INDEX_BUTTON_DPAD] = new Rect();
        rects[INDEX_BUTTON_SELECT] = new Rect();
        rects[INDEX_BUTTON_START] = new Rect();
        rects[INDEX_BUTTON_A] = new Rect();
        rects[INDEX_BUTTON_B] = new Rect();
        rects[INDEX_BUTTON_L] = new Rect();
        rects[INDEX_BUTTON_R] = new Rect();
        rects[INDEX_BUTTON_AB] = new Rect();

        rects[INDEX_QUICK_SAVE] = new Rect();
        rects[INDEX_QUICK_LOAD] = new Rect();
        rects[INDEX_FAST_FORWARD] = new Rect();

        rects[INDEX_BUTTON_X] = new Rect();
        rects[INDEX_BUTTON_Y] = new Rect();
        rects[INDEX_BUTTON_YB] = new Rect();

        return screenHeight;
    }

    /**
     * Picks the plain size tables for vpadSize and hands them to the portrait or landscape layout.
     * xybutton_size stays 0 here, so X, Y and their combo come out empty.
     */
    private static int getVpadLayout(Rect[] rects,
            int screenWidth, int screenHeight, float defaultDpi, int vpadSize, int vpadOptionFlag) {

        // Portrait means strictly taller than wide; a square screen takes the landscape layout.
        final boolean PORTRAIT = (screenWidth < screenHeight);

        int dpad_size;
        int side_margin_size;
        int button_size;
        int start_width;
        int lrbutton_size;
        int xybutton_size = 0;

        switch (vpadSize) {
            case VPAD_SIZE_SMALLEST:
                dpad_size = SMALLEST_DPAD_WIDTH;
                side_margin_size = SMALLEST_MARGIN_WIDTH;
                button_size = SMALLEST_BUTTON_WIDTH;
                start_width = SMALLEST_SBUTTON_WIDTH;
                lrbutton_size = SMALLEST_LRBUTTON_WIDTH;
                break;
            case VPAD_SIZE_SMALL:
                dpad_size = SMALL_DPAD_WIDTH;
                side_margin_size = SMALL_MARGIN_WIDTH;
                button_size = SMALL_BUTTON_WIDTH;
                start_width = SMALL_SBUTTON_WIDTH;
                lrbutton_size = SMALL_LRBUTTON_WIDTH;
                break;
            case VPAD_SIZE_NORMAL:
            default:
                dpad_size = NORMAL_DPAD_WIDTH;
                side_margin_size = NORMAL_MARGIN_WIDTH;
                button_size = NORMAL_BUTTON_WIDTH;
                start_width = NORMAL_SBUTTON_WIDTH;
                lrbutton_size = NORMAL_LRBUTTON_WIDTH;
                break;
            case VPAD_SIZE_LARGE:
                dpad_size = LARGE_DPAD_WIDTH;
                side_margin_size = LARGE_MARGIN_WIDTH;
                button_size = LARGE_BUTTON_WIDTH;
                start_width = LARGE_SBUTTON_WIDTH;
                lrbutton_size = LARGE_LRBUTTON_WIDTH;
                break;
            case VPAD_SIZE_LARGEST:
                dpad_size = LARGEST_DPAD_WIDTH;
                side_margin_size = LARGEST_MARGIN_WIDTH;
                button_size = LARGEST_BUTTON_WIDTH;
                start_width = LARGEST_SBUTTON_WIDTH;
                lrbutton_size = LARGEST_LRBUTTON_WIDTH;
                break;
        }

        // Without LAYOUT_ENABLE_LR the L/R size is 0, so the orientation layouts give L and R
        // empty rects and, in portrait, the L/R row is left to the game frame.
        if (!flagOn(vpadOptionFlag, LAYOUT_ENABLE_LR)) {
            lrbutton_size = 0;
        }

        int avairegion;

        if (PORTRAIT) {
            avairegion = getVPadLayoutForPortrait(rects, screenWidth, screenHeight, defaultDpi,
                    dpad_size, side_margin_size, button_size,
                    start_width, lrbutton_size, xybutton_size);
        } else {
            avairegion = getVPadLayoutForLandscape(rects, screenWidth, screenHeight, defaultDpi,
                    dpad_size, side_margin_size, button_size,
                    start_width, lrbutton_size, xybutton_size);
        }
        return avairegion;
    }

    /**
     * Returns a rect at the origin whose right and bottom are the item's default pixel size for a
     * size level, using the plain tables. Slots not listed, such as the game frame and the combo
     * slots, stay empty, and X and Y are always empty here.
     */
    private static Rect getItemDefaultSize(int item_index, int defWidthIndex, float defaultDpi) {
        Rect rect = new Rect();

        int dpadwidth, buttonwidth, startwidth, lrbuttonwidth, funcbuttonwidth, menubuttonwidth;
        switch (defWidthIndex) {
            case VPAD_SIZE_HIDE:
                dpadwidth = 0;
                buttonwidth = 0;
                startwidth = 0;
                lrbuttonwidth = 0;
                funcbuttonwidth = 0;
                menubuttonwidth = NORMAL_MENU_BUTTON_WIDTH;
                break;
            case VPAD_SIZE_SMALLEST:
                dpadwidth = SMALLEST_DPAD_WIDTH;
                buttonwidth = SMALLEST_BUTTON_WIDTH;
                startwidth = SMALLEST_SBUTTON_WIDTH;
                lrbuttonwidth = SMALLEST_LRBUTTON_WIDTH;
                funcbuttonwidth = SMALLEST_FUNC_BUTTON_WIDTH;
                menubuttonwidth = SMALLEST_MENU_BUTTON_WIDTH;
                break;
            case VPAD_SIZE_SMALL:
                dpadwidth = SMALL_DPAD_WIDTH;
                buttonwidth = SMALL_BUTTON_WIDTH;
                startwidth = SMALL_SBUTTON_WIDTH;
                lrbuttonwidth = SMALL_LRBUTTON_WIDTH;
                funcbuttonwidth = SMALL_FUNC_BUTTON_WIDTH;
                menubuttonwidth = SMALL_MENU_BUTTON_WIDTH;
                break;
            case VPAD_SIZE_LARGE:
                dpadwidth = LARGE_DPAD_WIDTH;
                buttonwidth = LARGE_BUTTON_WIDTH;
                startwidth = LARGE_SBUTTON_WIDTH;
                lrbuttonwidth = LARGE_LRBUTTON_WIDTH;
                funcbuttonwidth = LARGE_FUNC_BUTTON_WIDTH;
                menubuttonwidth = LARGE_MENU_BUTTON_WIDTH;
                break;
            case VPAD_SIZE_LARGEST:
                dpadwidth = LARGEST_DPAD_WIDTH;
                buttonwidth = LARGEST_BUTTON_WIDTH;
                startwidth = LARGEST_SBUTTON_WIDTH;
                lrbuttonwidth = LARGEST_LRBUTTON_WIDTH;
                funcbuttonwidth = LARGEST_FUNC_BUTTON_WIDTH;
                menubuttonwidth = LARGEST_MENU_BUTTON_WIDTH;
                break;
            case VPAD_SIZE_NORMAL:
            default:
                dpadwidth = NORMAL_DPAD_WIDTH;
                buttonwidth = NORMAL_BUTTON_WIDTH;
                startwidth = NORMAL_SBUTTON_WIDTH;
                lrbuttonwidth = NORMAL_LRBUTTON_WIDTH;
                funcbuttonwidth = NORMAL_FUNC_BUTTON_WIDTH;
                menubuttonwidth = NORMAL_MENU_BUTTON_WIDTH;
                break;
        }

        // Start, select, L and R are a third as tall as wide, with the width truncated to pixels
        // before dividing; e.g. a start width of 64 at dpi 1.5 gives 96 wide and 32 tall.
        switch (item_index) {
            case INDEX_BUTTON_DPAD:
                rect.right = (int) (dpadwidth * defaultDpi);
                rect.bottom = (int) (dpadwidth * defaultDpi);
                break;
            case INDEX_BUTTON_A:
            case INDEX_BUTTON_B:
                rect.right = (int) (buttonwidth * defaultDpi);
                rect.bottom = (int) (buttonwidth * defaultDpi);
                break;
            case INDEX_BUTTON_X:
            case INDEX_BUTTON_Y:
                rect.right = 0;
                rect.bottom = 0;
                break;
            case INDEX_BUTTON_START:
            case INDEX_BUTTON_SELECT:
                rect.right = (int) (startwidth * defaultDpi);
                rect.bottom = (int) (startwidth * defaultDpi) / 3;
                break;
            case INDEX_BUTTON_L:
            case INDEX_BUTTON_R:
                rect.right = (int) (lrbuttonwidth * defaultDpi);
                rect.bottom = (int) (lrbuttonwidth * defaultDpi) / 3;
                break;
            case INDEX_QUICK_SAVE:
            case INDEX_QUICK_LOAD:
            case INDEX_FAST_FORWARD:
                rect.right = (int) (funcbuttonwidth * defaultDpi);
                rect.bottom = (int) (funcbuttonwidth * defaultDpi);
                break;
            case INDEX_BUTTON_MENU:
                rect.right = (int) (menubuttonwidth * defaultDpi);
                rect.bottom = (int) (menubuttonwidth * defaultDpi);
                break;
        }

        return rect;
    }

    /**
     * Base gap between pad items and the screen's side edges. Landscape also uses it as the
     * vertical gap above the start/select row, and half of it as the margin under that row.
     */
    protected static final int VPAD_SIDE_MARGIN_VIRTICAL = 16;

    /**
     * Works like getVpadLayout but with the X/Y tables, whose non-zero xybutton_size makes the
     * orientation layouts place X left of A and Y left of B.
     */
    private static int getVpadLayoutXY(Rect[] rects,
            int screenWidth, int screenHeight, float defaultDpi, int vpadSize, int vpadOptionFlag) {

        final boolean PORTRAIT = (screenWidth < screenHeight);

        int dpad_size;
        int side_margin_size;
        int button_size;
        int xybutton_size;
        int start_width;
        int lrbutton_size;

        switch (vpadSize) {
            case VPAD_SIZE_SMALLEST:
                dpad_size = XY_SMALLEST_DPAD_WIDTH;
                side_margin_size = XY_SMALLEST_MARGIN_WIDTH;
                button_size = XY_SMALLEST_BUTTON_WIDTH;
                xybutton_size = XY_SMALLEST_XYBUTTON_WIDTH;
                start_width = XY_SMALLEST_SBUTTON_WIDTH;
                lrbutton_size = XY_SMALLEST_LRBUTTON_WIDTH;
                break;
            case VPAD_SIZE_SMALL:
                dpad_size = XY_SMALL_DPAD_WIDTH;
                side_margin_size = XY_SMALL_MARGIN_WIDTH;
                button_size = XY_SMALL_BUTTON_WIDTH;
                xybutton_size = XY_SMALL_XYBUTTON_WIDTH;
                start_width = XY_SMALL_SBUTTON_WIDTH;
                lrbutton_size = XY_SMALL_LRBUTTON_WIDTH;
                break;
            case VPAD_SIZE_NORMAL:
            default:
                dpad_size = XY_NORMAL_DPAD_WIDTH;
                side_margin_size = XY_NORMAL_MARGIN_WIDTH;
                button_size = XY_NORMAL_BUTTON_WIDTH;
                xybutton_size = XY_NORMAL_XYBUTTON_WIDTH;
                start_width = XY_NORMAL_SBUTTON_WIDTH;
                lrbutton_size = XY_NORMAL_LRBUTTON_WIDTH;
                break;
            case VPAD_SIZE_LARGE:
                dpad_size = XY_LARGE_DPAD_WIDTH;
                side_margin_size = XY_LARGE_MARGIN_WIDTH;
                button_size = XY_LARGE_BUTTON_WIDTH;
                xybutton_size = XY_LARGE_XYBUTTON_WIDTH;
                start_width = XY_LARGE_SBUTTON_WIDTH;
                lrbutton_size = XY_LARGE_LRBUTTON_WIDTH;
                break;
            case VPAD_SIZE_LARGEST:
                dpad_size = XY_LARGEST_DPAD_WIDTH;
                side_margin_size = XY_LARGEST_MARGIN_WIDTH;
                button_size = XY_LARGEST_BUTTON_WIDTH;
                xybutton_size = XY_LARGEST_XYBUTTON_WIDTH;
                start_width = XY_LARGEST_SBUTTON_WIDTH;
                lrbutton_size = XY_LARGEST_LRBUTTON_WIDTH;
                break;
        }

        // Same L/R rule as the plain layout: without the flag, L and R come out empty.
        if (!flagOn(vpadOptionFlag, LAYOUT_ENABLE_LR)) {
            lrbutton_size = 0;
        }

        int avairegion;

        if (PORTRAIT) {
            avairegion = getVPadLayoutForPortrait(
                    rects, screenWidth, screenHeight, defaultDpi,
                    dpad_size, side_margin_size,
                    button_size,
                    start_width, lrbutton_size, xybutton_size
            );
        } else {
            avairegion = getVPadLayoutForLandscape(
                    rects, screenWidth, screenHeight, defaultDpi,
                    dpad_size, side_margin_size,
                    button_size,
                    start_width, lrbutton_size, xybutton_size
            );
        }
        return avairegion;
    }

    /**
     * X/Y counterpart of the plain size lookup: pad items use the X/Y tables and X and Y get
     * square sizes. Function and menu buttons use the same tables as the plain layout, and slots
     * not listed come back empty.
     */
    private static Rect getItemDefaultSizeXY(int item_index, int defWidthIndex, float defaultDpi) {
        Rect rect = new Rect();

        int dpadwidth, buttonwidth, startwidth, lrbuttonwidth, funcbuttonwidth, xybuttonwidth, menubuttonwidth;
        switch (defWidthIndex) {
            case VPAD_SIZE_HIDE:
                dpadwidth = 0;
                buttonwidth = 0;
                startwidth = 0;
                lrbuttonwidth = 0;
                funcbuttonwidth = 0;
                xybuttonwidth = 0;
                menubuttonwidth = NORMAL_MENU_BUTTON_WIDTH;
                break;
            case VPAD_SIZE_SMALLEST:
                dpadwidth = XY_SMALLEST_DPAD_WIDTH;
                buttonwidth = XY_SMALLEST_BUTTON_WIDTH;
                startwidth = XY_SMALLEST_SBUTTON_WIDTH;
                lrbuttonwidth = XY_SMALLEST_LRBUTTON_WIDTH;
                funcbuttonwidth = SMALLEST_FUNC_BUTTON_WIDTH;
                xybuttonwidth = XY_SMALLEST_XYBUTTON_WIDTH;
                menubuttonwidth = SMALLEST_MENU_BUTTON_WIDTH;
                break;
            case VPAD_SIZE_SMALL:
                dpadwidth = XY_SMALL_DPAD_WIDTH;
                buttonwidth = XY_SMALL_BUTTON_WIDTH;
                startwidth = XY_SMALL_SBUTTON_WIDTH;
                lrbuttonwidth = XY_SMALL_LRBUTTON_WIDTH;
                funcbuttonwidth = SMALL_FUNC_BUTTON_WIDTH;
                xybuttonwidth = XY_SMALL_XYBUTTON_WIDTH;
                menubuttonwidth = SMALL_MENU_BUTTON_WIDTH;
                break;
            case VPAD_SIZE_LARGE:
                dpadwidth = XY_LARGE_DPAD_WIDTH;
                buttonwidth = XY_LARGE_BUTTON_WIDTH;
                startwidth = XY_LARGE_SBUTTON_WIDTH;
                lrbuttonwidth = XY_LARGE_LRBUTTON_WIDTH;
                funcbuttonwidth = LARGE_FUNC_BUTTON_WIDTH;
                xybuttonwidth = XY_LARGE_XYBUTTON_WIDTH;
                menubuttonwidth = LARGE_MENU_BUTTON_WIDTH;
                break;
            case VPAD_SIZE_LARGEST:
                dpadwidth = XY_LARGEST_DPAD_WIDTH;
                buttonwidth = XY_LARGEST_BUTTON_WIDTH;
                startwidth = XY_LARGEST_SBUTTON_WIDTH;
                lrbuttonwidth = XY_LARGEST_LRBUTTON_WIDTH;
                funcbuttonwidth = LARGEST_FUNC_BUTTON_WIDTH;
                xybuttonwidth = XY_LARGEST_XYBUTTON_WIDTH;
                menubuttonwidth = LARGEST_MENU_BUTTON_WIDTH;
                break;
            case VPAD_SIZE_NORMAL:
            default:
                dpadwidth = XY_NORMAL_DPAD_WIDTH;
                buttonwidth = XY_NORMAL_BUTTON_WIDTH;
                startwidth = XY_NORMAL_SBUTTON_WIDTH;
                lrbuttonwidth = XY_NORMAL_LRBUTTON_WIDTH;
                funcbuttonwidth = NORMAL_FUNC_BUTTON_WIDTH;
                xybuttonwidth = XY_NORMAL_XYBUTTON_WIDTH;
                menubuttonwidth = NORMAL_MENU_BUTTON_WIDTH;
                break;
        }

        switch (item_index) {
            case INDEX_BUTTON_DPAD:
                rect.right = (int) (dpadwidth * defaultDpi);
                rect.bottom = (int) (dpadwidth * defaultDpi);
                break;
            case INDEX_BUTTON_A:
            case INDEX_BUTTON_B:
                rect.right = (int) (buttonwidth * defaultDpi);
                rect.bottom = (int) (buttonwidth * defaultDpi);
                break;
            case INDEX_BUTTON_START:
            case INDEX_BUTTON_SELECT:
                rect.right = (int) (startwidth * defaultDpi);
                rect.bottom = (int) (startwidth * defaultDpi) / 3;
                break;
            case INDEX_BUTTON_L:
            case INDEX_BUTTON_R:
                rect.right = (int) (lrbuttonwidth * defaultDpi);
                rect.bottom = (int) (lrbuttonwidth * defaultDpi) / 3;
                break;
            case INDEX_BUTTON_X:
            case INDEX_BUTTON_Y:
                rect.right = (int) (xybuttonwidth * defaultDpi);
                rect.bottom = (int) (xybuttonwidth * defaultDpi);
                break;
            case INDEX_QUICK_SAVE:
            case INDEX_QUICK_LOAD:
            case INDEX_FAST_FORWARD:
                rect.right = (int) (funcbuttonwidth * defaultDpi);
                rect.bottom = (int) (funcbuttonwidth * defaultDpi);
                break;
            case INDEX_BUTTON_MENU:
                rect.right = (int) (menubuttonwidth * defaultDpi);
                rect.bottom = (int) (menubuttonwidth * defaultDpi);
                break;
        }

        return rect;
    }

    // Returns the height left above the virtual pad for the game frame.
    private static int getVPadLayoutForPortrait(
            Rect[] rects,
            int screenWidth, int screenHeight, float defaultDpi,
            int dpad_size, int button_margin_size, int button_size,
            int sbutton_size, int lrbutton_size, int xybutton_size
    ) {
        // Base sizes are converted to pixels once, each truncated on its own, so sums of pixel
        // values can differ by a pixel from the scaled sum of base values. button_margin_size is
        // the vertical gap between A and B, and doubled it is the gap between the pad and the L/R
        // row.
        final int dpad_size_pixel = (int) (dpad_size * defaultDpi);
        final int button_vertical_margin = (int) (button_margin_size * defaultDpi);
        final int button_size_pixel = (int) (button_size * defaultDpi);
        final int side_margin_pixel = (int) (VPAD_SIDE_MARGIN_VIRTICAL * defaultDpi);
        final int start_bottom_margin_pixel = (int) (VPAD_START_BOTTOM_MARGIN * defaultDpi);
        final int start_top_margin_pixel = (int) (VPAD_START_TOP_MARGIN * defaultDpi);
        final int start_space_size = (int) (VPAD_STASEL_SPACE_PORTRAIT * defaultDpi);
        final int start_width_pixel = (int) (sbutton_size * defaultDpi);
        final int start_height_pixel = (start_width_pixel / 3);
        // Height of the strip kept at the bottom for start and select: bottom margin, button
        // height and top margin. At NORMAL and dpi 1.0 this is 16 + 21 + 24 = 61, since 64 / 3
        // truncates to 21.
        final int start_margin = (start_height_pixel + start_bottom_margin_pixel + start_top_margin_pixel);
        final int xybutton_size_pixel = (int) (xybutton_size * defaultDpi);
        // How much shorter X is than A; adding it to X's top lines X's bottom up with A's bottom.
        final int xy_diff = ((button_size_pixel - xybutton_size_pixel));

        int x, y;

        // The pad sits at the left side margin with its bottom start_margin above the screen
        // bottom, e.g. a top of 1920 - 160 - 61 = 1699 at NORMAL, dpi 1.0, height 1920.
        x = side_margin_pixel;
        y = screenHeight - dpad_size_pixel - start_margin;

        rects[INDEX_BUTTON_DPAD] = new Rect(
                x,
                y,
                x + dpad_size_pixel,
                y + dpad_size_pixel);

        // Select ends half the start/select gap left of centre and start begins half the gap right
        // of it; with screen width 1080, gap 24 and button width 64, select spans 464..528 and
        // start 552..616.
        x = screenWidth / 2 - start_space_size / 2 - start_width_pixel;
        y = screenHeight - start_bottom_margin_pixel - start_height_pixel;

        rects[INDEX_BUTTON_SELECT] = new Rect(
                x,
                y,
                x + start_width_pixel,
                y + start_height_pixel);

        x = screenWidth / 2 + start_space_size / 2;
        y = screenHeight - start_bottom_margin_pixel - start_height_pixel;

        rects[INDEX_BUTTON_START] = new Rect(
                x,
                y,
                x + start_width_pixel,
                y + start_height_pixel);

        // A and B stack in the right column, with B's bottom at start_margin and A above it one
        // vertical margin away. At NORMAL, dpi 1.0, height 1920, A spans 1699..1771 and B
        // 1787..1859, so the stack's top matches the pad's top.
        x = screenWidth - button_size_pixel - side_margin_pixel;
        y = screenHeight - button_size_pixel - button_vertical_margin - button_size_pixel - start_margin;

        rects[INDEX_BUTTON_A] = new Rect(
                x,
                y,
                x + button_size_pixel,
                y + button_size_pixel);

        // X sits one side margin left of A.
        if (xybutton_size != 0) {
            x = screenWidth - button_size_pixel - side_margin_pixel - xybutton_size_pixel - side_margin_pixel;
            y = screenHeight - button_size_pixel - button_vertical_margin - button_size_pixel - start_margin + xy_diff;

            rects[INDEX_BUTTON_X] = new Rect(
                    x,
                    y,
                    x + xybutton_size_pixel,
                    y + xybutton_size_pixel);
        } else {
            rects[INDEX_BUTTON_X] = new Rect();
        }

        // The combo slot here is only the gap between A's bottom and B's top, one margin tall;
        // getDefaultLayout replaces it afterwards.
        x = screenWidth - button_size_pixel - side_margin_pixel;
        y = screenHeight - button_size_pixel - button_vertical_margin - start_margin;

        rects[INDEX_BUTTON_AB] = new Rect(
                x,
                y,
                x + button_size_pixel,
                y + button_vertical_margin);

        x = screenWidth - button_size_pixel - side_margin_pixel;
        y = screenHeight - button_size_pixel - start_margin;

        rects[INDEX_BUTTON_B] = new Rect(
                x,
                y,
                x + button_size_pixel,
                y + button_size_pixel);

        if (xybutton_size != 0) {
            // Y sits one side margin left of B, with its top level with B's top.
            x = screenWidth - button_size_pixel - side_margin_pixel - xybutton_size_pixel - side_margin_pixel;
            y = screenHeight - button_size_pixel - start_margin;

            rects[INDEX_BUTTON_Y] = new Rect(
                    x,
                    y,
                    x + xybutton_size_pixel,
                    y + xybutton_size_pixel);

        } else {
            rects[INDEX_BUTTON_Y] = new Rect();
        }

        // Cleared first so the X/Y combo stays empty when X and Y are not laid out; otherwise it
        // is built from Y and B.
        rects[INDEX_BUTTON_YB] = new Rect();

        if (xybutton_size != 0) {
            getCustomABYB(rects[INDEX_BUTTON_Y], rects[INDEX_BUTTON_B], rects[INDEX_BUTTON_YB]);
        }

        // L and R are a third as tall as wide and share one row two vertical margins above the
        // pad, with L at the left edge and R at the right.
        if (lrbutton_size != 0) {
            final int lrbutton_size_pixel = (int) (lrbutton_size * defaultDpi);
            final int lrbutton_height_pixel = (lrbutton_size_pixel / 3);

            x = side_margin_pixel;
            y = screenHeight - lrbutton_height_pixel - button_vertical_margin * 2 - dpad_size_pixel - start_margin;

            rects[INDEX_BUTTON_L] = new Rect(
                    x,
                    y,
                    x + lrbutton_size_pixel,
                    y + lrbutton_height_pixel);

            x = screenWidth - lrbutton_size_pixel - side_margin_pixel;
            y = screenHeight - lrbutton_height_pixel - button_vertical_margin * 2 - dpad_size_pixel - start_margin;

            rects[INDEX_BUTTON_R] = new Rect(
                    x,
                    y,
                    x + lrbutton_size_pixel,
                    y + lrbutton_height_pixel);

            // This equals the top of the L/R row, so the frame region ends where L and R start.
            return screenHeight - lrbutton_height_pixel - button_vertical_margin - dpad_size_pixel - start_margin - button_vertical_margin;
        } else {
            rects[INDEX_BUTTON_L] = new Rect();
            rects[INDEX_BUTTON_R] = new Rect();

            // Without L/R the region ends one margin above the pad; at NORMAL, dpi 1.0, height
            // 1920 that is 1699 - 16 = 1683.
            return screenHeight - dpad_size_pixel - start_margin - button_vertical_margin;
        }
    }

    /**
     * Landscape form of the pad layout: start and select sit at the bottom centre, and the pad,
     * A/B column, X/Y and L/R are stacked one side margin above the start/select row's top rather
     * than above a reserved strip. It returns screenHeight because the frame is centred on the
     * full screen in landscape.
     */
    private static int getVPadLayoutForLandscape(
            Rect[] rects,
            int screenWidth, int screenHeight, float defaultDpi,
            int dpad_size, int button_margin_size, int button_size,
            int sbutton_size, int lrbutton_size, int xybutton_size
    ) {
        final int dpad_size_pixel = (int) (dpad_size * defaultDpi);
        final int button_vertical_margin = (int) (button_margin_size * defaultDpi);
        final int button_size_pixel = (int) (button_size * defaultDpi);
        final int side_margin_pixel = (int) (VPAD_SIDE_MARGIN_VIRTICAL * defaultDpi);
        // Half the side margin, taken after the full margin is truncated, e.g. 16 at dpi 1.5 gives
        // 24 / 2 = 12.
        final int start_bottom_margin_pixel = (int) (VPAD_SIDE_MARGIN_VIRTICAL * defaultDpi) / 2;
        final int start_space_size = (int) (VPAD_STASEL_SPACE_LANDSCAPE * defaultDpi);
        final int start_width_pixel = (int) (sbutton_size * defaultDpi);
        final int start_height_pixel = (start_width_pixel / 3);
        final int xybutton_size_pixel = (int) (xybutton_size * defaultDpi);
        final int xy_diff = ((button_size_pixel - xybutton_size_pixel));

        int x, y;

        // Top of the start/select row, which also serves as the base line for the other items; at
        // NORMAL, dpi 1.0, height 1080 it is 1080 - 8 - 21 = 1051.
        final int start_y = screenHeight - start_bottom_margin_pixel - start_height_pixel;
        final int other_button_bottom = start_y;

        x = side_margin_pixel;
        // The pad ends one side margin above that line, e.g. with its top at 1051 - 160 - 16 =
        // 875.
        y = other_button_bottom - dpad_size_pixel - side_margin_pixel;

        rects[INDEX_BUTTON_DPAD] = new Rect(
                x,
                y,
                x + dpad_size_pixel,
                y + dpad_size_pixel);

        x = screenWidth / 2 - start_space_size / 2 - start_width_pixel;
        y = start_y;

        rects[INDEX_BUTTON_SELECT] = new Rect(
                x,
                y,
                x + start_width_pixel,
                y + start_height_pixel);

        x = screenWidth / 2 + start_space_size / 2;
        y = start_y;

        rects[INDEX_BUTTON_START] = new Rect(
                x,
                y,
                x + start_width_pixel,
                y + start_height_pixel);

        x = screenWidth - button_size_pixel - side_margin_pixel;
        // Same A/B stacking as portrait, with side_margin_pixel taking start_margin's place below
        // B.
        y = other_button_bottom - button_size_pixel - button_vertical_margin - button_size_pixel - side_margin_pixel;

        rects[INDEX_BUTTON_A] = new Rect(
                x,
                y,
                x + button_size_pixel,
                y + button_size_pixel);

        if (xybutton_size != 0) {
            x = screenWidth - button_size_pixel - side_margin_pixel - xybutton_size_pixel - side_margin_pixel;
            // xy_diff again aligns X's bottom with A's bottom.
            y = other_button_bottom - button_size_pixel - button_vertical_margin - button_size_pixel - side_margin_pixel + xy_diff;

            rects[INDEX_BUTTON_X] = new Rect(
                    x,
                    y,
                    x + xybutton_size_pixel,
                    y + xybutton_size_pixel);
        } else {
            rects[INDEX_BUTTON_X] = new Rect();
        }

        x = screenWidth - button_size_pixel - side_margin_pixel;
        // Gap strip between A and B, replaced later by getDefaultLayout.
        y = other_button_bottom - button_size_pixel - button_vertical_margin - side_margin_pixel;

        rects[INDEX_BUTTON_AB] = new Rect(
                x,
                y,
                x + button_size_pixel,
                y + button_vertical_margin);

        x = screenWidth - button_size_pixel - side_margin_pixel;
        y = other_button_bottom - button_size_pixel - side_margin_pixel;

        rects[INDEX_BUTTON_B] = new Rect(
                x,
                y,
                x + button_size_pixel,
                y + button_size_pixel);

        if (xybutton_size != 0) {
            x = screenWidth - button_size_pixel - side_margin_pixel - xybutton_size_pixel - side_margin_pixel;
            // Y's top is level with B's top.
            y = other_button_bottom - button_size_pixel - side_margin_pixel;

            rects[INDEX_BUTTON_Y] = new Rect(
                    x,
                    y,
                    x + xybutton_size_pixel,
                    y + xybutton_size_pixel);
        } else {
            rects[INDEX_BUTTON_Y] = new Rect();
        }
        // Cleared so the X/Y combo is empty unless X and Y exist.
        rects[INDEX_BUTTON_YB] = new Rect();

        if (xybutton_size != 0) {
            getCustomABYB(rects[INDEX_BUTTON_Y], rects[INDEX_BUTTON_B], rects[INDEX_BUTTON_YB]);
        }

        if (lrbutton_size != 0) {
            final int lrbutton_size_pixel = (int) (lrbutton_size * defaultDpi);
            final int lrbutton_height_pixel = (lrbutton_size_pixel / 3);

            x = side_margin_pixel;
            // L and R share a row two vertical margins above the pad, as in portrait.
            y = other_button_bottom - lrbutton_height_pixel - button_vertical_margin * 2 - dpad_size_pixel - side_margin_pixel;

            rects[INDEX_BUTTON_L] = new Rect(
                    x,
                    y,
                    x + lrbutton_size_pixel,
                    y + lrbutton_height_pixel);

            x = screenWidth - lrbutton_size_pixel - side_margin_pixel;
            y = other_button_bottom - lrbutton_height_pixel - button_vertical_margin * 2 - dpad_size_pixel - side_margin_pixel;

            rects[INDEX_BUTTON_R] = new Rect(
                    x,
                    y,
                    x + lrbutton_size_pixel,
                    y + lrbutton_height_pixel);
        } else {
            rects[INDEX_BUTTON_L] = new Rect();
            rects[INDEX_BUTTON_R] = new Rect();
        }

        return screenHeight;
    }

    /**
     * Picks the X/Y or the plain size table by LAYOUT_ENABLE_XY, matching the tables
     * getDefaultLayout uses for the same flag.
     */
    public static Rect getItemDefaultSize(int item_index, int defWidthIndex, float defaultDpi, int vpadOptionFlag) {
        if (!flagOn(vpadOptionFlag, LAYOUT_ENABLE_XY)) {
            return getItemDefaultSize(item_index, defWidthIndex, defaultDpi);
        } else {
            return getItemDefaultSizeXY(item_index, defWidthIndex, defaultDpi);
        }
    }

    /**
     * Returns a rect at the origin whose width and height are the game frame's pixel size. The
     * source size is the engine's bitmap size, optionally re-proportioned by aspectRatio, and
     * frameScale then picks one of four fits.
     */
    public static Rect getGameFrameSize(int screenWidth, int screenHeight, float frameScale, int aspectRatio,
            int argLayoutFlag) {

        // Source dimensions come from the engine; the AUTO fit divides by both, so they must be
        // non-zero there.
        int src_width = EmuEngine.getBitmapWidth(
                (flagOn(argLayoutFlag, LAYOUT_KEEP_DEFRES) ? 0 : 0));
        int src_height = EmuEngine.getBitmapHeight(
                (flagOn(argLayoutFlag, LAYOUT_KEEP_DEFRES) ? 0 : 0));

        // Only the width changes, with integer division truncating; e.g. a height of 224 gives 224
        // * 4 / 3 = 298 for 4:3 and 224 * 16 / 9 = 398 for 16:9.
        switch (aspectRatio) {
            case ASPECT_RATIO_4_3:
                src_width = src_height * 4 / 3;
                break;
            case ASPECT_RATIO_16_9:
                src_width = src_height * 16 / 9;
                break;
            case ASPECT_RATIO_DEF:
            default:

                break;
        }

        int dest_width, dest_height;

        // AUTO computes one fit that fills the screen width and one that fills the screen height.
        // Portrait takes the width fit unless it is taller than the screen, and landscape takes
        // the height fit unless it is wider. E.g. a 256 x 224 source on a 1920 x 1080 landscape
        // screen gives 1080 * 256 / 224 = 1234 wide, which fits, so 1234 x 1080.
        if (frameScale == FRAME_SCALE_AUTO) {

            final int PORTRAIT_WIDTH = screenWidth;
            final int PORTRAIT_HEIGHT = screenWidth * src_height / src_width;

            final int LANDSCAPE_WIDTH = screenHeight * src_width / src_height;
            final int LANDSCAPE_HEIGHT = screenHeight;

            if (screenWidth < screenHeight) {

                if (PORTRAIT_HEIGHT > screenHeight) {
                    dest_width = LANDSCAPE_WIDTH;
                    dest_height = LANDSCAPE_HEIGHT;
                } else {
                    dest_width = PORTRAIT_WIDTH;
                    dest_height = PORTRAIT_HEIGHT;
                }
            } else {

                if (LANDSCAPE_WIDTH > screenWidth) {
                    dest_width = PORTRAIT_WIDTH;
                    dest_height = PORTRAIT_HEIGHT;
                } else {
                    dest_width = LANDSCAPE_WIDTH;
                    dest_height = LANDSCAPE_HEIGHT;
                }
            }
        } else if (frameScale == FRAME_SCALE_FORCEFULLSCREEN) {
            dest_width = screenWidth;
            dest_height = screenHeight;
        } else if (frameScale == FRAME_SCALE_AUTO_INT) {
            int i;

            int PORTRAIT_WIDTH = src_width;
            int PORTRAIT_HEIGHT = src_height;
            for (i = 1; i < 100; i++) {
                if (i * src_width > screenWidth) {
                    break;
                } else {
                    PORTRAIT_WIDTH = i * src_width;
                    PORTRAIT_HEIGHT = i * src_height;
                }
            }

            int LANDSCAPE_WIDTH = src_width;
            int LANDSCAPE_HEIGHT = src_height;
            for (i = 1; i < 100; i++) {
                if (i * src_height > screenHeight) {
                    break;
                } else {
                    LANDSCAPE_WIDTH = i * src_width;
                    LANDSCAPE_HEIGHT = i * src_height;
                }
            }

            // Same choice rule as AUTO, applied to the two integer fits.
            if (screenWidth < screenHeight) {

                if (PORTRAIT_HEIGHT > screenHeight) {
                    dest_width = LANDSCAPE_WIDTH;
                    dest_height = LANDSCAPE_HEIGHT;
                } else {
                    dest_width = PORTRAIT_WIDTH;
                    dest_height = PORTRAIT_HEIGHT;
                }
            } else {

                if (LANDSCAPE_WIDTH > screenWidth) {
                    dest_width = PORTRAIT_WIDTH;
                    dest_height = PORTRAIT_HEIGHT;
                } else {
                    dest_width = LANDSCAPE_WIDTH;
                    dest_height = LANDSCAPE_HEIGHT;
                }
            }
        } else {
            // Any other value is a plain scale factor, truncated; e.g. 2.5 on 256 x 224 gives 640
            // x 560.
            dest_width = (int) (src_width * frameScale);
            dest_height = (int) (src_height * frameScale);
        }

        return new Rect(0, 0, dest_width, dest_height);
    }

    /**
     * Base size tables for the plain pad, in units scaled by defaultDpi where they are used. At
     * every level the pad width equals two button widths plus the margin, so the A/B stack is as
     * tall as the pad before pixel rounding, e.g. NORMAL 72 + 16 + 72 = 160.
     */
    protected static final int SMALLEST_DPAD_WIDTH = 112;
    protected static final int SMALLEST_MARGIN_WIDTH = 16;
    protected static final int SMALLEST_BUTTON_WIDTH = 48;
    protected static final int SMALLEST_SBUTTON_WIDTH = 48;
    protected static final int SMALLEST_LRBUTTON_WIDTH = 56;

    protected static final int SMALL_DPAD_WIDTH = 144;
    protected static final int SMALL_MARGIN_WIDTH = 16;
    protected static final int SMALL_BUTTON_WIDTH = 64;
    protected static final int SMALL_SBUTTON_WIDTH = 56;
    protected static final int SMALL_LRBUTTON_WIDTH = 80;

    protected static final int NORMAL_DPAD_WIDTH = 160;
    protected static final int NORMAL_MARGIN_WIDTH = 16;
    protected static final int NORMAL_BUTTON_WIDTH = 72;
    protected static final int NORMAL_SBUTTON_WIDTH = 64;
    protected static final int NORMAL_LRBUTTON_WIDTH = 88;

    protected static final int LARGE_DPAD_WIDTH = 176;
    protected static final int LARGE_MARGIN_WIDTH = 16;
    protected static final int LARGE_BUTTON_WIDTH = 80;
    protected static final int LARGE_SBUTTON_WIDTH = 72;
    protected static final int LARGE_LRBUTTON_WIDTH = 96;

    protected static final int LARGEST_DPAD_WIDTH = 208;
    protected static final int LARGEST_MARGIN_WIDTH = 16;
    protected static final int LARGEST_BUTTON_WIDTH = 96;
    protected static final int LARGEST_SBUTTON_WIDTH = 80;
    protected static final int LARGEST_LRBUTTON_WIDTH = 112;

    /**
     * Menu and function buttons share widths per level, and getFuncButtonLayout also uses the menu
     * width to keep space clear at the right for the menu button.
     */
    protected static final int SMALLEST_MENU_BUTTON_WIDTH = 24;
    protected static final int SMALL_MENU_BUTTON_WIDTH = 32;
    protected static final int NORMAL_MENU_BUTTON_WIDTH = 40;
    protected static final int LARGE_MENU_BUTTON_WIDTH = 48;
    protected static final int LARGEST_MENU_BUTTON_WIDTH = 64;

    protected static final int SMALLEST_FUNC_BUTTON_WIDTH = 24;
    protected static final int SMALL_FUNC_BUTTON_WIDTH = 32;
    protected static final int NORMAL_FUNC_BUTTON_WIDTH = 40;
    protected static final int LARGE_FUNC_BUTTON_WIDTH = 48;
    protected static final int LARGEST_FUNC_BUTTON_WIDTH = 64;

    /**
     * Tables used with LAYOUT_ENABLE_XY. At each level the pad and A/B widths are equal to or
     * smaller than the plain ones while start/select and L/R match. The pad-equals-A/B-stack rule
     * holds except at LARGEST, where 80 + 16 + 80 = 176 against a pad of 192.
     */
    protected static final int XY_SMALLEST_DPAD_WIDTH = 112;
    protected static final int XY_SMALLEST_MARGIN_WIDTH = 16;
    protected static final int XY_SMALLEST_BUTTON_WIDTH = 48;
    protected static final int XY_SMALLEST_XYBUTTON_WIDTH = 40;
    protected static final int XY_SMALLEST_SBUTTON_WIDTH = 48;
    protected static final int XY_SMALLEST_LRBUTTON_WIDTH = 56;

    protected static final int XY_SMALL_DPAD_WIDTH = 128;
    protected static final int XY_SMALL_MARGIN_WIDTH = 16;
    protected static final int XY_SMALL_BUTTON_WIDTH = 56;
    protected static final int XY_SMALL_XYBUTTON_WIDTH = 48;
    protected static final int XY_SMALL_SBUTTON_WIDTH = 56;
    protected static final int XY_SMALL_LRBUTTON_WIDTH = 80;

    protected static final int XY_NORMAL_DPAD_WIDTH = 144;
    protected static final int XY_NORMAL_MARGIN_WIDTH = 16;
    protected static final int XY_NORMAL_BUTTON_WIDTH = 64;
    protected static final int XY_NORMAL_XYBUTTON_WIDTH = 56;
    protected static final int XY_NORMAL_SBUTTON_WIDTH = 64;
    protected static final int XY_NORMAL_LRBUTTON_WIDTH = 88;

    protected static final int XY_LARGE_DPAD_WIDTH = 160;
    protected static final int XY_LARGE_MARGIN_WIDTH = 16;
    protected static final int XY_LARGE_BUTTON_WIDTH = 72;
    protected static final int XY_LARGE_XYBUTTON_WIDTH = 64;
    protected static final int XY_LARGE_SBUTTON_WIDTH = 72;
    protected static final int XY_LARGE_LRBUTTON_WIDTH = 96;

    protected static final int XY_LARGEST_DPAD_WIDTH = 192;
    protected static final int XY_LARGEST_MARGIN_WIDTH = 16;
    protected static final int XY_LARGEST_BUTTON_WIDTH = 80;
    protected static final int XY_LARGEST_XYBUTTON_WIDTH = 72;
    protected static final int XY_LARGEST_SBUTTON_WIDTH = 80;
    protected static final int XY_LARGEST_LRBUTTON_WIDTH = 112;

    /**
     * Portrait start/select spacing: the gap under the row, the gap above it before the pad and
     * A/B, and the horizontal gap between start and select; landscape uses only its own horizontal
     * gap.
     */
    protected static final int VPAD_START_BOTTOM_MARGIN = 16;
    protected static final int VPAD_START_TOP_MARGIN = 24;
    protected static final int VPAD_STASEL_SPACE_PORTRAIT = 24;
    protected static final int VPAD_STASEL_SPACE_LANDSCAPE = 24;

    /**
     * Horizontal gap between quick save and quick load, and between fast forward and the menu
     * button.
     */
    protected static final int FUNC_BUTTON_SPACE = 52;

    /**
     * Names indexed by the INDEX_* slot numbers, one per slot up to MAX_RECT.
     */
    public static final String[] ITEM_NAME = new String[]{
            "dpad",
            "button_a",
            "button_b",
            "start",
            "select",
            "button_l",
            "button_r",
            "button_ab",
            "menu",
            "game_frame",
            "quick_save",
            "quick_load",
            "fast_forward",
            "button_x",
            "button_y",
            "button_yb"
    };

    /**
     * Sets ab_rect in place to a rect centred midway between the centres of a_rect and b_rect,
     * with width and height the averages of theirs; the inputs are not changed and either one
     * empty gives an empty result. E.g. A (100,100,172,172) and B (100,188,172,260) have centres
     * 136,136 and 136,224, so the result is (100,144,172,216), overlapping half of each.
     */
    public static void getCustomABYB(Rect a_rect, Rect b_rect, Rect ab_rect) {
        if (a_rect.isEmpty() || b_rect.isEmpty()) {
            ab_rect.setEmpty();
            return;
        }

        int ax = (a_rect.left + a_rect.right) / 2;
        int ay = (a_rect.top + a_rect.bottom) / 2;
        int bx = (b_rect.left + b_rect.right) / 2;
        int by = (b_rect.top + b_rect.bottom) / 2;
        int centerx = (ax + bx) / 2;
        int centery = (ay + by) / 2;
        // Averaging keeps the combo the same size as A and B when the two match.
        int width = (a_rect.width() + b_rect.width()) / 2;
        int height = (a_rect.height() + b_rect.height()) / 2;

        ab_rect.left = centerx - width / 2;
        ab_rect.top = centery - height / 2;
        ab_rect.right = centerx + width / 2;
        ab_rect.bottom = centery + height / 2;

        // The swaps keep left no greater than right and top no greater than bottom.
        if (ab_rect.left > ab_rect.right) {
            int temp = ab_rect.left;
            ab_rect.left = ab_rect.right;
            ab_rect.right = temp;
        }
        if (ab_rect.top > ab_rect.bottom) {
            int temp = ab_rect.top;
            ab_rect.top = ab_rect.bottom;
            ab_rect.bottom = temp;
        }
    }

    /**
     * Shrinks width and height down to multiples of layout_unit, keeping left and top; e.g. a
     * width of 75 with unit 16 becomes 64. Empty rects are left alone, and layout_unit must be
     * non-zero or the modulo throws ArithmeticException.
     */
    public static void trimSize(Rect rect, int layout_unit) {
        if (!rect.isEmpty()) {
            int trimed_width = rect.width();
            int trimed_height = rect.height();

            trimed_width -= (trimed_width % layout_unit);

            trimed_height -= (trimed_height % layout_unit);

            rect.right = rect.left + trimed_width;
            rect.bottom = rect.top + trimed_height;
        }
    }

    /**
     * Moves left and top to the nearest multiple of layout_unit, keeping width and height; e.g.
     * with unit 16, left 37 (remainder 5) goes to 32, 42 (remainder 10) goes to 48, and a
     * remainder of exactly half rounds up. Negative coordinates have negative remainders in Java,
     * so they move toward zero, e.g. -20 becomes -16.
     */
    public static void trimPos(Rect rect, int layout_unit) {
        if (!rect.isEmpty()) {
            // Size is captured before the move so right and bottom can be rebuilt from the new
            // left and top.
            int trimed_width = rect.width();
            int trimed_height = rect.height();

            int modulo = (rect.left % layout_unit);
            if (modulo < layout_unit - modulo) {
                rect.left -= modulo;
            } else {
                rect.left += (layout_unit - modulo);
            }

            modulo = (rect.top % layout_unit);
            if (modulo < layout_unit - modulo) {
                rect.top -= modulo;
            } else {
                rect.top += (layout_unit - modulo);
            }

            rect.right = rect.left + trimed_width;
            rect.bottom = rect.top + trimed_height;
        }
    }

    /**
     * Size is trimmed before position, so the final right and bottom are the snapped left and top
     * plus the trimmed size.
     */
    public static void trimRect(Rect rect, int layout_unit) {

        trimSize(rect, layout_unit);

        trimPos(rect, layout_unit);
    }

    /**
     * The menu and game frame are never snapped. Start, select, L and R only have their position
     * snapped so their one-third height survives; e.g. a 64 x 21 start button would otherwise
     * shrink to 64 x 16 on a 16 grid. Every other slot gets both size and position snapped.
     */
    public static void trim(Rect rect, int layout_unit, int item_index) {
        switch (item_index) {
            case INDEX_BUTTON_MENU:

            case INDEX_GAME_FRAME:
                break;

            case INDEX_BUTTON_START:
            case INDEX_BUTTON_SELECT:
            case INDEX_BUTTON_L:
            case INDEX_BUTTON_R:
                trimPos(rect, layout_unit);
                break;

            default:
                trimRect(rect, layout_unit);
                break;
        }
    }

    /**
     * Shifts a non-empty rect, keeping its size, so it lies on a screen of the given size. A rect
     * that fits is pushed in from whichever edge it crosses, e.g. 1000..1200 on a width of 1080
     * moves to 880..1080. A rect larger than the screen is moved so it covers the screen from edge
     * to edge.
     */
    public static void reviseRect(int screenWidth, int screenHeight, Rect rect) {
        if (rect.isEmpty()) {
            return;
        }

        if (rect.width() <= screenWidth) {
            if (rect.right > screenWidth) {
                final int over = rect.right - screenWidth;
                rect.left -= over;
                rect.right -= over;
            } else if (rect.left < 0) {
                final int over = 0 - rect.left;
                rect.left = 0;
                rect.right += over;
            }
        } else {

            // Wider than the screen: a left edge inside the screen is moved to 0, or else a right
            // edge inside it is moved out to the screen edge, so no gap shows at either side.
            if (rect.left > 0) {
                final int over = rect.left;
                rect.left = 0;
                rect.right -= over;
            } else if (rect.right < screenWidth) {
                // over is negative here, so subtracting it moves the rect right until its right
                // edge reaches screenWidth.
                final int over = rect.right - screenWidth;
                rect.left -= over;
                rect.right -= over;
            }
        }

        // Both checks run, bottom first; for a rect that fits, fixing the bottom cannot push the
        // top above 0.
        if (rect.height() <= screenHeight) {
            if (rect.bottom > screenHeight) {
                final int over = rect.bottom - screenHeight;
                rect.top -= over;
                rect.bottom -= over;
            }
            if (rect.top < 0) {
                final int over = 0 - rect.top;
                rect.top = 0;
                rect.bottom += over;
            }
        } else {

            if (rect.top > 0) {
                final int over = rect.top;
                rect.top = 0;
                rect.bottom -= over;
            } else if (rect.bottom < screenHeight) {
                final int over = rect.bottom - screenHeight;
                rect.top -= over;
                rect.bottom -= over;
            }
        }
    }

    /**
     * Moves the layout vertically when a layout built for idealHeight is shown at realHeight. It
     * first takes the vertical span of all non-empty items except the menu and game frame. It then
     * shifts every non-empty item but the menu, so the game frame moves too.
     */
    public static void reviseHeight(int realHeight, int idealHeight, int layoutUnit, Rect[] rects) {
        // These starting values let the first non-empty item set the top bound.
        int top = Integer.MAX_VALUE;
        int bottom = 0;
        for (int i = 0; i < rects.length; i++) {
            if (i == INDEX_BUTTON_MENU) {
                continue;
            } else if (i == INDEX_GAME_FRAME) {
                continue;
            }
            if (rects[i] == null || rects[i].isEmpty()) {
                continue;
            }

            if (rects[i].top < top) {
                top = rects[i].top;
            }
            if (rects[i].bottom > bottom) {
                bottom = rects[i].bottom;
            }
        }

        final int top_margin = top;
        final int bottom_margin = (idealHeight - bottom);

        final int reviseUp = (0 - top);

        final int reviseDown = (bottom - realHeight);

        for (int i = 0; i < rects.length; i++) {
            if (i == INDEX_BUTTON_MENU) {
                continue;
            }
            if (rects[i] == null || rects[i].isEmpty()) {
                continue;
            }

            // Both moves set the new top to top + realHeight - idealHeight, so items keep their
            // distance from the bottom edge; e.g. ideal 1920, real 1800, top 1700 goes to 1580.
            // When the span is taller than realHeight, only items whose moved top stays below the
            // span's old top are moved.
            if (bottom - top > realHeight) {
                if (rects[i].top - reviseDown - bottom_margin > top_margin) {
                    rects[i].offsetTo(rects[i].left, rects[i].top - reviseDown - bottom_margin);
                }
            } else if (top < 0) {
                rects[i].offsetTo(rects[i].left, rects[i].top + reviseUp + top_margin);
            } else if (bottom > realHeight) {
                rects[i].offsetTo(rects[i].left, rects[i].top - reviseDown - bottom_margin);
            }
        }
    }

    /**
     * Horizontal counterpart of reviseHeight: the span of non-empty items except the menu and game
     * frame decides the case, and every non-empty item but the menu is moved.
     */
    public static void reviseWidth(int realWidth, int idealWidth, int layoutUnit, Rect[] rects) {
        int left = Integer.MAX_VALUE;
        int right = 0;
        for (int i = 0; i < rects.length; i++) {
            if (i == INDEX_BUTTON_MENU) {
                continue;
            } else if (i == INDEX_GAME_FRAME) {
                continue;
            }
            if (rects[i] == null || rects[i].isEmpty()) {
                continue;
            }

            if (rects[i].left < left) {
                left = rects[i].left;
            }
            if (rects[i].right > right) {
                right = rects[i].right;
            }
        }

        final int left_margin = left;
        final int right_margin = (idealWidth - right);

        final int reviseLeft = (0 - left);

        final int reviseRight = (right - realWidth);

        for (int i = 0; i < rects.length; i++) {
            if (i == INDEX_BUTTON_MENU) {
                continue;
            }
            if (rects[i] == null || rects[i].isEmpty()) {
                continue;
            }

            // Both moves set the new left to left + realWidth - idealWidth, keeping each item's
            // distance from the right edge. When the span is wider than realWidth, only items
            // whose moved left stays right of the span's old left are moved.
            if (right - left > realWidth) {
                if (rects[i].left - reviseRight - right_margin > left_margin) {
                    rects[i].offsetTo(rects[i].left - reviseRight - right_margin, rects[i].top);
                }
            } else if (left < 0) {
                rects[i].offsetTo(rects[i].left + reviseLeft + left_margin, rects[i].top);
            } else if (right > realWidth) {
                rects[i].offsetTo(rects[i].left - reviseRight - right_margin, rects[i].top);
            }
        }
    }
}
