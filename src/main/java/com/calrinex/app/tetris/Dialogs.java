/*
 * Builds and runs the game's AWT pop-up windows: setup, network error notice, public-version
 * notice, the two game-over windows (score too low for the Top100, or high enough) and about. Each
 * constructor overload lays out one kind of window, stores its kind code in fType and the game
 * object in fTetris, then packs, centers and shows itself. Button presses arrive through action,
 * which dispatches on fType and on the component that fired. It pushes the chosen settings or the
 * player's name back to the game before disposing the window. While the winner window is open,
 * handleEvent keeps the name field within its length limit.
 */
package com.calrinex.app.tetris;

import com.calrinex.util.Alba;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.TextField;
import java.awt.Toolkit;
import java.net.MalformedURLException;
import java.net.URL;

// Tetris/Pentix dialog boxes.
//
class Dialogs extends Frame
{
    //setup --------------------------------------------------------------------
    private static final String kSetupTitle = "Game Setup";

    /**
     * Level labels; a label's index in this array is the level number that endSetup passes to the
     * game, so the order must stay 0 to 9.
     */
    private static final String [] kSetupLevels = {
        "0 - Baby",
        "1 - Little fella",
        "2 - Big child",
        "3 - It's easy",
        "4 - Never mind",
        "5 - I'm powerfull!",
        "6 - Insanity coming",
        "7 - So what?...",
        "8 - Madness",
        "9 - Sanitarium"
    };

    /**
     * Drop-style labels; the index, 0 or 1, is the drop value handed to setOptions.
     */
    private static final String [] kSetupDrop = {
        "All the way down",
        "One row at a time"
    };

    private static final String kApply = "Apply";
    private static final String kCancel = "Cancel";

    private static final String kLevel = "Level";
    private static final String kDrop = "Drop Style";
    private static final String kStrEmpty = "";
    private static final String kOptions = "Options";
    private static final String kShowNetErr = "Show network errors";
    private static final String kNextPiece = "Next piece preview";
    
    private static final String kToolIntern =
        "Tetris10";
    /**
     * Used both as the home button's label and as the address given to showDocument; if it does
     * not parse as a URL the exception is swallowed and the window just closes.
     */
    private static final String kHomePlace =
        Alba.darkToBlue("\ue20c\uf1d1\u8339\u60bd\u8483\ue260\ubb54\ue700\ub171\uc36f\u1bce\ud6cc\ufd10\ucbc1\ue5c7\u1f70\uf77a\u6733\ubc3d\uc304\u6942\u70cd\ub1d5\uf6c4", kToolIntern);

    /**
     * bApply is the Apply button in setup and the OK button in every other kind; bCancel is built
     * only by the setup constructor and bHome only by the public-version and about constructors,
     * and action compares each only in those kinds.
     */
    private Button bApply;
    private Button bCancel;
    private Button bHome;
    /**
     * One checkbox per level and per drop style, parallel to kSetupLevels and kSetupDrop; their
     * CheckboxGroup makes each set behave as radio buttons.
     */
    private Checkbox [] cbLevel;
    private Checkbox [] cbDrop;
    private Checkbox cbShowNetErr;
    private Checkbox cbNextPiece;

    /**
     * Kind code stored by the constructor; action dispatches on it, and handleEvent checks the
     * name field only when it equals kDialogWinner.
     */
    private int fType;
    private Tetris fTetris;

    // common dialogbox types -------------------------------------------------- 
    public static final int kDialogSetup = 0;
    /**
     * Kind codes passed in by callers; the code must match the constructor overload used, because
     * action reaches for the components that overload built, e.g. kDialogWinner needs
     * tfGamePlayer.
     */
    public static final int kDialogNetErr = 1;
    public static final int kDialogPubVer = 2;
    public static final int kDialogWinner = 3;
    public static final int kDialogLooser = 4;
    public static final int kDialogAbout = 5;

    private static final String kOk = "OK";

    // public version -----------------------------------------------------------
    private static final String kPubVerTitle = "Public Version Info";
    private static final String [] kPubVerMsg1 = {
        "Hello,",
        "You are playing the public distributed version of",
        "Tetris and Pentix game. Please remember that",
        "you can allways find the latest full version at:"
    };
    private static final String [] kPubVerMsg2 = {
        "The full version features a \"Best of Internet TOP100\",",
        "stored on our servers. Your name can be there too!"
    };

    // I'm a winner or looser ---------------------------------------------------
    private static final String kGameOverTitle = "Game Over";
    private static final String kFinalScore = "Your final score was: ";
    private static final String kNeedAtLeast =
        "In order to enter in Top100, you need at least ";
    private static final String kCongrats =
        "Congratulations, you entered in the Top100 !";
    private static final String kYourName = "Your name:";
    /**
     * Longest accepted player name; handleEvent reverts anything longer.
     */
    private static final int kMaxNameLength = 25;

    // the name of the player
    private TextField tfGamePlayer;
    /**
     * Last name text that passed the length check, restored when an edit goes over kMaxNameLength.
     */
    private String fOldText;

    // the clients score
    private int fGameScore;
    /**
     * Score, reached level and start level, set only by the winner constructor and forwarded
     * unchanged to sendPlayer.
     */
    private int fGameLevel;
    private int fStartLevel;

    // about dialog -------------------------------------------------------------
    private static final String kAboutTitle = "About the game";
    private static final String [] kAboutMsg1 = {
        "Tetris and Pentix Game v2.30",
        "Copyright (c) 1997, 1998 Northwind Games"
    };
    private static final String [] kAboutMsg2 = {
        "Programmed by: John Smith.",
        "Graphics: Jane Doe, Mary Major."
    };

    // methods ------------------------------------------------------------------
    public Dialogs(Tetris t, int type, int initLevel, int initDrop,
                   boolean isNetErrorShown, boolean nextPiece)
    {
        // Setup window: initLevel must be 0..9 and initDrop 0 or 1, because they index the
        // checkbox arrays directly; any other value throws ArrayIndexOutOfBoundsException before
        // the window appears.
        super(kSetupTitle);
        
        //get info
        fType = type;
        fTetris = t;

        setBackground(Color.lightGray);
        setResizable(false);

        //build the box.
        Container buttonBox = new Panel();
        Container box = new Panel();
        Container subBoxLeft = new Panel();
        Container subBoxRight = new Panel();
        CheckboxGroup cbgLevels = new CheckboxGroup();
        CheckboxGroup cbgDrops = new CheckboxGroup();
        Checkbox cb;
        cbLevel = new Checkbox [kSetupLevels.length];
        cbDrop = new Checkbox [kSetupDrop.length];
        bApply = new Button(kApply);
        bCancel = new Button(kCancel);
        int i;
        Label label;

        //buttons
        buttonBox.setLayout(new FlowLayout());
        buttonBox.add(bApply);
        buttonBox.add(bCancel);

        //level box
        subBoxLeft.setLayout(new GridLayout(kSetupLevels.length+1, 1));
        // Both columns get kSetupLevels.length+1 rows (11) so their rows line up: the left holds
        // the heading and ten levels, the right holds the heading, two drop styles, a blank
        // spacer, the options heading and two checkboxes, leaving its last four rows empty.
        label = new Label(kLevel);
        subBoxLeft.add(label);
        subBoxRight.setLayout(new GridLayout(kSetupLevels.length+1, 1));
        subBoxRight.add(new Label(kDrop));
        for (i=0; i<kSetupLevels.length; i++)
        {
            cb = new Checkbox(kSetupLevels[i], cbgLevels, false);
            cbLevel[i] = cb;
            subBoxLeft.add(cb);
        }
        // Preselects the current level; the group keeps it the only selected one until the user
        // picks another.
        cbLevel[initLevel].setState(true);

        //drop style box
        for (i=0; i<kSetupDrop.length; i++)
        {
            cb = new Checkbox(kSetupDrop[i], cbgDrops, false);
            cbDrop[i] = cb;
            subBoxRight.add(cb);
        }
        cbDrop[initDrop].setState(true);

        //options, below the drop style
        subBoxRight.add(new Label(kStrEmpty));
        subBoxRight.add(new Label(kOptions));
        cbShowNetErr = new Checkbox(kShowNetErr);
        subBoxRight.add(cbShowNetErr);
        cbShowNetErr.setState(isNetErrorShown);
        cbNextPiece = new Checkbox(kNextPiece);
        subBoxRight.add(cbNextPiece);
        cbNextPiece.setState(nextPiece);

        // Two equal columns: levels on the left, drop style and options on the right.
        box.setLayout(new GridLayout(1, 2));
        box.add(subBoxLeft);
        box.add(subBoxRight);

        // The empty labels to the east and west act as side margins, a pattern every window here
        // repeats.
        add("South", buttonBox);
        add("Center", box);
        add("East", new Label(""));
        add("West", new Label(""));
        
        //compute position and show
        pack();
        // pack has to run first so that size() in centerBox returns the laid-out size rather than
        // zero.
        centerBox();
        show();
    }

    public Dialogs(Tetris t, int type, boolean isError, String [] text)
    {
        // Network error window: text[0] is the title and each later entry becomes one centered
        // line, so text needs at least one entry or text[0] throws; with exactly one the grid gets
        // 0 rows, which GridLayout treats as any number of rows.
        super(text[0]);

        //get info
        fType = type;
        fTetris = t;

        setBackground(Color.lightGray);
        setResizable(false);

        //build the box
        Container buttonBox = new Panel();
        Container box = new Panel();
        Container boxOptions = new Panel();
        bApply = new Button(kOk);
        int i;
        Label l;

        //buttons
        buttonBox.setLayout(new FlowLayout());
        buttonBox.add(bApply);

        //options
        boxOptions.setLayout(new FlowLayout());
        cbShowNetErr = new Checkbox(kShowNetErr);
        // The checkbox starts from the current show-network-errors setting; action writes it back
        // when OK is pressed.
        cbShowNetErr.setState(isError);
        boxOptions.add(cbShowNetErr);

        //text, the first entry is the title
        box.setLayout(new GridLayout(text.length-1, 1));
        for (i=1; i<text.length; i++)
        {
            l = new Label(text[i], Label.CENTER);
            box.add(l);
        }

        add("South", buttonBox);
        add("Center", boxOptions);
        add("North", box);
        add("East", new Label(""));
        add("West", new Label(""));
        
        //show the dialog
        pack();
        centerBox();
        show();
    }

    public Dialogs(Tetris t, int type)
    {
        // Public-version window: notice text on top, the home button above the closing lines in
        // the middle, OK at the bottom.
        super(kPubVerTitle);

        //get info
        fType = type;
        fTetris = t;

        setBackground(Color.lightGray);
        setResizable(false);

        //build box
        Container buttonBox = new Panel();
        Container subButtonBox = new Panel();
        Container msg1Box = new Panel();
        Container msg2Box = new Panel();
        Container buttonsCenter = new Panel();
        bApply = new Button(kOk);
        // The button's label is the home address itself.
        bHome = new Button(kHomePlace);
        int i;
        Label l;

        //buttons
        buttonBox.setLayout(new FlowLayout());
        buttonBox.add(bHome);
        subButtonBox.setLayout(new FlowLayout());
        subButtonBox.add(bApply);

        //text
        msg1Box.setLayout(new GridLayout(kPubVerMsg1.length, 1));
        for (i=0; i<kPubVerMsg1.length; i++)
        {
            l = new Label(kPubVerMsg1[i], Label.CENTER);
            msg1Box.add(l);
        }

        msg2Box.setLayout(new GridLayout(kPubVerMsg2.length, 1));
        for (i=0; i<kPubVerMsg2.length; i++)
        {
            l = new Label(kPubVerMsg2[i], Label.CENTER);
            msg2Box.add(l);
        }

        // A nested BorderLayout keeps the home button directly above the second message block.
        buttonsCenter.setLayout(new BorderLayout());
        buttonsCenter.add("North", buttonBox);
        buttonsCenter.add("South", msg2Box);

        add("North", msg1Box);
        add("Center", buttonsCenter);
        add("South", subButtonBox);
        add("East", new Label(""));
        add("West", new Label(""));
        
        //compute position and show
        pack();
        centerBox();
        show();
    }

    public Dialogs(Tetris t, int type, int gameScore, int required)
    {
        // Shown when the score missed the Top100; required is the threshold in the second line,
        // e.g. gameScore 1200 and required 3500 give "Your final score was: 1200." and "In order
        // to enter in Top100, you need at least 3500 points...".
        super(kGameOverTitle);

        //get info
        fType = type;
        fTetris = t;

        setBackground(Color.lightGray);
        setResizable(false);

        //build box
        Container buttonBox = new Panel();
        Container box = new Panel();
        bApply = new Button(kOk);
        Label l;

        //buttons
        buttonBox.setLayout(new FlowLayout());
        buttonBox.add(bApply);

        //text
        box.setLayout(new GridLayout(2, 1));
        l = new Label(kFinalScore.concat(Integer.toString(gameScore) + "."),
                      Label.CENTER);
        box.add(l);
        l = new Label(kNeedAtLeast.concat(Integer.toString(required) + " points..."),
                      Label.CENTER);
        box.add(l);

        add("Center", box);
        add("South", buttonBox);
        add("East", new Label(""));
        add("West", new Label(""));
        
        //compute position and show
        pack();
        centerBox();
        show();
    }

    public Dialogs(Tetris t, int type, String lastName,
                   int gameScore, int level, int startLevel)
    {
        // Shown when the score made the Top100; keeps the game values for endWinner and lets the
        // player type a name.
        super(kGameOverTitle);

        //get info
        fType = type;
        fTetris = t;

        setBackground(Color.lightGray);
        setResizable(false);
        
        //save the game props
        fGameScore = gameScore;
        fGameLevel = level;
        fStartLevel = startLevel;

        //build the box
        Container buttonBox = new Panel();
        Container boxText = new Panel();
        Container boxName = new Panel();
        bApply = new Button(kOk);
        Label l;

        //buttons
        buttonBox.setLayout(new FlowLayout());
        buttonBox.add(bApply);

        //congratulations
        boxText.setLayout(new GridLayout(2, 1));
        l = new Label(kFinalScore.concat(Integer.toString(gameScore) + "."),
                      Label.CENTER);
        boxText.add(l);
        l = new Label(kCongrats, Label.CENTER);
        boxText.add(l);

        //show the last player name
        fOldText = lastName;
        // The column count kMaxNameLength-5 = 20 sets only the field's display width, while the
        // 25-character limit is enforced in handleEvent; fOldText starts as the passed name, so a
        // first over-long edit reverts to it.
        tfGamePlayer = new TextField(lastName, kMaxNameLength - 5);
        boxName.setLayout(new FlowLayout());
        boxName.add(new Label(kYourName, Label.CENTER));
        boxName.add(tfGamePlayer);

        add("North", boxText);
        add("Center", boxName);
        add("South", buttonBox);
        add("East", new Label(""));
        add("West", new Label(""));
        
        //compute position and show
        pack();
        centerBox();
        show();
    }

    public Dialogs(int type, Tetris applet)
    {
        // About window: same layout as the public-version window, with version and credit lines
        // instead of the notice.
        super(kAboutTitle);

        //get info
        fType = type;
        fTetris = applet;

        setBackground(Color.lightGray);
        setResizable(false);

        //build box
        Container buttonBox = new Panel();
        Container subButtonBox = new Panel();
        Container msg1Box = new Panel();
        Container msg2Box = new Panel();
        Container buttonsCenter = new Panel();
        bApply = new Button(kOk);
        bHome = new Button(kHomePlace);
        int i;
        Label l;

        //buttons
        buttonBox.setLayout(new FlowLayout());
        buttonBox.add(bHome);
        subButtonBox.setLayout(new FlowLayout());
        subButtonBox.add(bApply);

        //text
        msg1Box.setLayout(new GridLayout(kAboutMsg1.length, 1));
        for (i=0; i<kAboutMsg1.length; i++)
        {
            l = new Label(kAboutMsg1[i], Label.CENTER);
            msg1Box.add(l);
        }

        msg2Box.setLayout(new GridLayout(kAboutMsg2.length, 1));
        for (i=0; i<kAboutMsg2.length; i++)
        {
            l = new Label(kAboutMsg2[i], Label.CENTER);
            msg2Box.add(l);
        }

        buttonsCenter.setLayout(new BorderLayout());
        buttonsCenter.add("North", buttonBox);
        buttonsCenter.add("South", msg2Box);

        add("North", msg1Box);
        add("Center", buttonsCenter);
        add("South", subButtonBox);
        add("East", new Label(""));
        add("West", new Label(""));
        
        //compute position and show
        pack();
        centerBox();
        show();
    }

    private void endSetup(boolean isCommit)
    {
        // Cancel skips this block but still re-enables the setup button and closes the window.
        if (isCommit)
        {
            int i;
            int level = 0;
            int drop = 0;

            //commit the changes; first get the level
            for (i=0; i<cbLevel.length; i++)
            {
                // Takes the first selected checkbox; level stays 0 if none is selected, which the
                // group and the preselection in the constructor normally prevent.
                if (cbLevel[i].getState())
                {
                    level = i;
                    break;
                }
            }

            //then the drop style
            for (i=0; i<cbDrop.length; i++)
            {
                if (cbDrop[i].getState())
                {
                    drop = i;
                    break;
                }
            }

            //finally save the options
            boolean isNetErr = cbShowNetErr.getState();
            boolean nextPreview = cbNextPiece.getState();
                
            //set parameters, apply them and set up the options
            fTetris.setOptions(level, drop, nextPreview);
            // The network error option is stored through its own call, apart from level, drop and
            // preview.
            fTetris.setShowNetErrOption(isNetErr);
        }

        //activate the button that calls us
        fTetris.enableSetupButton();

        //close the dialog form
        dispose();
    }

    private void endNetErr()
    {
        //save the option and close the window
        fTetris.setShowNetErrOption(cbShowNetErr.getState());
        dispose();
    }

    private void centerBox()
    {
        // Example: a 300x200 window on a 1024x768 screen moves to (362, 284); a window larger than
        // the screen gets a negative offset.
        Dimension bd = size();
        Dimension sd = Toolkit.getDefaultToolkit().getScreenSize();
        move ((sd.width-bd.width)/2,
              (sd.height-bd.height)/2);
    }

    private void endPubVer(boolean viewTool)
    {
        if (viewTool)
        {
            try
            {
                URL url = new URL(kHomePlace);
                fTetris.getAppletContext().showDocument(url);
            }
            catch (MalformedURLException e) {}
       }
        dispose();
    }

    /**
     * Forwards the typed name together with the score, reached level and start level kept by the
     * winner constructor, then closes.
     */
    private void endWinner()
    {
        //send the player
        fTetris.sendPlayer(tfGamePlayer.getText(),
                           fGameScore, fGameLevel, fStartLevel);
        dispose();
    }

    /**
     * The about button is re-enabled whether or not the home page is opened; an unparsable address
     * is ignored and the window still closes.
     */
    private void endAbout(boolean viewTool)
    {
        //enable the about button
        fTetris.enableAboutButton();

        //open the home page
        if (viewTool)
        {
            try
            {
                URL url = new URL(kHomePlace);
                fTetris.getAppletContext().showDocument(url);
            }
            catch (MalformedURLException e) {}
        }
        dispose();
    }

    /**
     * AWT 1.0 action callback: returning false for a component this window does not handle lets
     * the event propagate, true marks it consumed.
     */
    public boolean action(Event evt, Object what)
    {
        Object target = evt.target;

        switch (fType)
        {
        case kDialogSetup:
            if (target == bApply)
                endSetup(true);
            else if (target == bCancel)
                endSetup(false);
            else
                return false;
            break;
        case kDialogNetErr:
            if (target == bApply)
            {
                // Saves the checkbox state and closes; OK is the only button this window has.
                fTetris.setShowNetErrOption(cbShowNetErr.getState());
                dispose();
            }
            else
                return false;
            break;
        case kDialogPubVer:
            if (target == bApply)
                dispose();
            else if (target == bHome)
            {
                //open the home page
                try
                {
                    URL url = new URL(kHomePlace);
                    fTetris.getAppletContext().showDocument(url);
                }
                catch (MalformedURLException e) {}
                dispose();
            }
            else
                return false;
            break;
        case kDialogWinner:
            // Pressing Enter in the name field fires an action event whose target is the field, so
            // it submits the name just like OK.
            if (target == bApply || target == tfGamePlayer)
                endWinner();
            else
                return false;
            break;
        case kDialogLooser:
            if (target == bApply)
                dispose();
            else
                return false;
            break;
        case kDialogAbout:
            if (target == bApply)
                endAbout(false);
            else if (target == bHome)
                endAbout(true);
            else
                return false;
            break;
        }
        return true;
    }

    public boolean handleEvent(Event e)
    {
        Object o = e.target;
        boolean res;
        int l;
        
        //call super.handle to handle normal dialog actions
        res = super.handleEvent(e);
        
        //handle specific text field stuff
        if ((fType == kDialogWinner) && (o == tfGamePlayer))
        {
            //validate the name; a too long one is reverted to the last valid text
            String s = tfGamePlayer.getText();
            l = s.length();
            if (l > kMaxNameLength)
            {
                tfGamePlayer.setText(fOldText);
            }
            else
                fOldText = s;
        }

        return res;
    }
}
