/*
 * Drives the Tetris applet through AppletHost with posted keys and button clicks, then checks the
 * board, score, lines, level and game state by reading private fields. Most tests halt the falling
 * and deal a chosen piece, so the board can be compared cell by cell in the row * 100 + column
 * form. Others run the live applet to test timing, pausing and the Setup and About dialogs. The
 * @After hook closes each test's host so no frame outlives it.
 */
package com.calrinex.app.tetris;

import static com.calrinex.app.tetris.AppletHost.click;
import static com.calrinex.app.tetris.AppletHost.dialog;
import static com.calrinex.app.tetris.AppletHost.find;
import static com.calrinex.app.tetris.AppletHost.get;
import static com.calrinex.app.tetris.AppletHost.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Button;
import java.awt.Checkbox;
import java.awt.Event;
import java.net.URL;
import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;
import org.junit.After;
import org.junit.Test;

public class TetrisTest {
    private AppletHost host;

    @After
    public void close() {
        if (host != null)
            host.close();
    }

    /**
     * Builds an expected cell set in the same row * 100 + column form that AppletHost.cells
     * returns.
     */
    private static Set<Integer> cells(Integer... cells) {
        return new TreeSet<>(Arrays.asList(cells));
    }

    private void keys(int key, int times) {
        for (int k = 0; k < times; k++)
            host.key(key);
    }

    private Object state(String name) throws Exception {
        return get(host.applet, name);
    }

    @Test
    public void startsAsThePublicVersionWithAPieceFalling() throws Exception {
        host = new AppletHost();
        // With the default parameters the test expects the public version, no Top100 connection,
        // game state 1 (playing) and one four-cell piece on the board.
        assertEquals(true, state("fPublicVersion"));
        assertNull("no Top100 queries", get(state("fTopScore"), "fCgi"));
        assertEquals(1, state("fGameState"));
        Set<Integer> start = host.cells();
        assertEquals(4, start.size());

        // Clicking the link in the info dialog must reach showDocument and close the dialog.
        Dialogs info = dialog("Public Version Info");
        assertNotNull(info);
        click(info, "http://www.calrinex.com/");
        assertEquals(Arrays.asList(new URL("http://www.calrinex.com/")), host.shown);
        assertFalse(info.isDisplayable());

        Thread.sleep(2000);
        // The smallest cell is the top row times 100 plus a column, so a larger first element
        // after two seconds means the piece moved down at least one row.
        assertTrue("the piece fell", host.cells().iterator().next() > start.iterator().next());
    }

    @Test
    public void pieceMovesRotatesAndStopsAtTheWalls() throws Exception {
        host = new AppletHost().halted();
        // Piece 2 is a row of three at columns 4 to 6 with one cell under column 5; 105 is row 1,
        // column 5.
        host.deal(2);
        assertEquals(cells(4, 5, 6, 105), host.cells());
        host.key(Event.LEFT);
        assertEquals(cells(3, 4, 5, 104), host.cells());
        // Ten lefts from column 3 reach column 0 and the rest are refused; twelve rights stop with
        // the right edge at column 11, so the board is 12 columns wide.
        keys(Event.LEFT, 10);
        assertEquals(cells(0, 1, 2, 101), host.cells());
        keys(Event.RIGHT, 12);
        assertEquals(cells(9, 10, 11, 110), host.cells());
        // A rotation here would need a cell above row 0, so the piece must stay as it was.
        host.key(Event.UP);
        assertEquals("no room above the board", cells(9, 10, 11, 110), host.cells());

        // In the default drop style DOWN sends the piece to the floor, with its lower cell at row
        // 19, column 10.
        host.key(Event.DOWN);
        assertEquals(cells(1809, 1810, 1811, 1910), host.cells());
        host.key(Event.UP);
        assertEquals(cells(1710, 1810, 1811, 1910), host.cells());
        // The '5' key undoes the UP rotation and brings back the cells from before it.
        host.key('5');
        assertEquals(cells(1809, 1810, 1811, 1910), host.cells());
    }

    @Test
    public void bothDropStyles() throws Exception {
        host = new AppletHost().halted();
        host.deal(0);
        host.key(Event.DOWN);
        // Piece 0 is four in a row at columns 4 to 7; right after the drop the score is still 0.
        assertEquals("all the way down", cells(1904, 1905, 1906, 1907), host.cells());
        assertEquals(0, state("fGameScore"));

        // Drop style 1, as the next assertion shows, moves the piece only one row per DOWN key.
        host.applet.setOptions(0, 1, true);
        host.deal(0);
        host.key(Event.DOWN);
        assertEquals("one row at a time", cells(104, 105, 106, 107), host.cells());
    }

    // drops an I into the gap of a bottom line that is full but for it
    private void completeBottomLine() throws Exception {
        // Fills row 19 except columns 4 to 7, where piece 0 falls. Twenty one-row drops are more
        // than the 19 rows it must fall, so it lands and completes the line.
        host.applet.setOptions(0, 1, true);
        host.deal(0);
        int[][] table = (int[][]) state("fTable");
        for (int c = 0; c < 12; c++)
            if (c < 4 || c > 7)
                table[19][c] = 1;
        keys(Event.DOWN, 20);
    }

    @Test
    public void fullLineIsRemovedAndScored() throws Exception {
        host = new AppletHost().halted();
        completeBottomLine();
        assertEquals(1, state("fGameLines"));
        assertEquals("16 for the piece, 30 for the line", 46, state("fGameScore"));
        // After the line is removed and a new piece is dealt, every occupied cell must be in row
        // 0, that is, below 100.
        assertTrue("only the new piece is left", host.cells().iterator().next() < 100);
        assertEquals(0, state("fGameLevel"));
    }

    @Test
    public void levelRisesAfterTwentyLines() throws Exception {
        host = new AppletHost().halted();
        set(host.applet, "fGameLines", 19);
        completeBottomLine();
        assertEquals(20, state("fGameLines"));
        assertEquals(1, state("fGameLevel"));
        assertEquals(540, state("fTimeStep"));
    }

    @Test
    public void gameEndsWhenANewPieceHasNoRoomAndNewStartsAgain() throws Exception {
        host = new AppletHost().halted();
        host.applet.setOptions(0, 1, true);
        host.deal(0);
        int[][] table = (int[][]) state("fTable");
        // Columns 0 to 10 of row 1 are filled and column 11 is left open, so the row is not
        // complete. Piece 0 cannot leave row 0 and lands on DOWN, and the next piece has no room.
        for (int c = 0; c < 11; c++)
            table[1][c] = 1;
        host.key(Event.DOWN);
        assertEquals(0, state("fGameState"));
        assertEquals(54, state("fGameBest"));
        assertNull("no game-over dialog in the public version", dialog("Game Over"));
        Set<Integer> over = host.cells();
        // Once the game is over, keys must leave the board unchanged.
        host.key(Event.LEFT);
        assertEquals(over, host.cells());

        // The New button is found by label prefix; it must restart play with a zero score and one
        // fresh piece.
        click(host.applet, "New");
        assertEquals(1, state("fGameState"));
        assertEquals(0, state("fGameScore"));
        assertEquals(4, host.cells().size());
    }

    @Test
    public void pauseAndResume() throws Exception {
        host = new AppletHost();
        // While paused, neither the LEFT key nor 1.5 seconds of the fall timer may change the
        // board.
        click(host.applet, "Pause");
        assertEquals(2, state("fGameState"));
        Set<Integer> paused = host.cells();
        host.key(Event.LEFT);
        Thread.sleep(1500);
        assertEquals(paused, host.cells());

        click(host.applet, "Resume");
        assertEquals(1, state("fGameState"));
        // After Resume the same button must read Pause again.
        assertNotNull(find(host.applet, Button.class, "Pause"));
    }

    @Test
    public void setupAppliesOrCancels() throws Exception {
        host = new AppletHost();
        // The button is kept so its enabled state can be checked while the dialog is open and
        // after it closes.
        Button setup = find(host.applet, Button.class, "Setup");
        click(host.applet, "Setup");
        assertFalse(setup.isEnabled());
        Dialogs d = dialog("Game Setup");
        // Checkboxes are matched by label prefix; "3 - " picks start level 3.
        find(d, Checkbox.class, "3 - ").setState(true);
        find(d, Checkbox.class, "One row").setState(true);
        find(d, Checkbox.class, "Next piece").setState(false);
        click(d, "Apply");
        assertEquals(3, state("fOptStartLevel"));
        assertEquals(1, state("fOptDropStyle"));
        assertEquals(false, state("fOptNextPiece"));
        assertTrue(setup.isEnabled());
        assertFalse(d.isDisplayable());

        // The reopened dialog must show the applied values, and Cancel must discard the new
        // choices.
        click(host.applet, "Setup");
        d = dialog("Game Setup");
        assertTrue(find(d, Checkbox.class, "3 - ").getState());
        find(d, Checkbox.class, "9 - ").setState(true);
        find(d, Checkbox.class, "All the way").setState(true);
        click(d, "Cancel");
        assertEquals(3, state("fOptStartLevel"));
        assertEquals(1, state("fOptDropStyle"));
        assertTrue(setup.isEnabled());
    }

    @Test
    public void aboutOpensAndOkEnablesAboutAgain() throws Exception {
        host = new AppletHost();
        Button about = find(host.applet, Button.class, "About");
        click(host.applet, "About");
        assertFalse(about.isEnabled());
        Dialogs d = dialog("About the game");
        click(d, "OK");
        assertTrue(about.isEnabled());
        assertFalse(d.isDisplayable());
    }

    @Test
    public void pentixDealsFiveSquarePiecesThatRotateAtTheBottom() throws Exception {
        host = new AppletHost("GAMESTYLE", "Pentix").halted();
        int[][][] list = (int[][][]) state("fPieceList");
        int fives = 0;
        for (int[][] piece : list)
            if (piece.length - 1 == 5)
                fives++;
        assertEquals(19, list.length);
        assertEquals(12, fives);
        assertEquals(5, state("fPieceSquares"));

        host.deal(14);
        // Piece 14 is a row of three at columns 4 to 6 with two cells below column 4; after the
        // drop and a '5' rotation it stands in rows 17 to 19.
        assertEquals(cells(4, 5, 6, 104, 204), host.cells());
        host.key(Event.DOWN);
        host.key('5');
        assertEquals(cells(1702, 1703, 1704, 1804, 1904), host.cells());
    }
}
