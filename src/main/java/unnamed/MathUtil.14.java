/*
 * Runs the input step of a screen offering three links: the left and right keys and keys '1' to
 * '3' (codes 49 to 51) set the static level from 0 to 2, and level picks the URL. The select keys
 * pass that URL to renderer.openUrl and then call requestStop. The right soft key clears the
 * selection, gameState, flags and both static image arrays.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class MathUtil extends BaseCanvas {


    // Chooses one of three links with left/right or keys 1-3, opens it on select,
    // and leaves the screen on the right soft key.
    private void handleInput() {
        // Left steps back with wraparound, so level 0 becomes 2 and right turns 2 into 0; every
        // change also sets renderer.progress back to 0.
        if (getFlag(-3) == 1) {
            renderer.progress = 0;
            if (level > 0) {
                level--;
            } else {
                level = 2;
            }
            resetFlags();
        } else if (getFlag(-4) == 1) {
            renderer.progress = 0;
            if (level < 2) {
                level++;
            } else {
                level = 0;
            }
            resetFlags();
        } else if (getFlag(49) == 1) {
            renderer.progress = 0;
            level = 0;
            resetFlags();
        } else if (getFlag(50) == 1) {
            renderer.progress = 0;
            level = 1;
            resetFlags();
        } else if (getFlag(51) == 1) {
            renderer.progress = 0;
            level = 2;
            resetFlags();
        }

        // The URL is mapped before the select check, so a number key and select read in the same
        // call open the newly chosen link.
        if (level == 0) {
            selectedUrl = GameMIDlet.Tj1Url;
        } else if (level == 1) {
            selectedUrl = GameMIDlet.Tj2Url;
        } else if (level == 2) {
            selectedUrl = GameMIDlet.Tj3Url;
        }

        if (getFlag(-6) == 1 || getFlag(-5) == 1) {
            renderer.openUrl(selectedUrl);
            renderer.requestStop();
        } else if (getFlag(-7) == 1) {
            // The image arrays are static, so clearing them empties them for every instance.
            renderer.progress = 0;
            level = 0;
            pushInt(gameState, 38);
            pushByte(flags, 0);
            resetFlags();
            for (int idx = 0; idx < buttonImages.length; idx++) {
                buttonImages[idx] = null;
            }
            for (int idx = 0; idx < buttons.length; idx++) {
                buttons[idx] = null;
            }
        }
    }




    





}
