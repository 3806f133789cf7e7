package com.calrinex.app.tetris;

import com.calrinex.gamepart.TopScore;
import com.calrinex.gfx.Cartoon;
import com.calrinex.util.Alba;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Observable;
import java.util.Observer;

public class Tetris extends Applet implements Runnable, Observer {

    private final static String kDlgClsName = "com.calrinex.app.tetris.Dialogs";
    private final static String kMsgOver = "Game Over";
    private final static String kMsgPaused = "Game Paused";
    private final static String kStrNext = "Next Piece";

    private final static String kToolIntern = "Tetris10";

    private final static Color kColBack = Color.black;
    private final static Color kColFore = new Color(255, 168, 82);
    private final static Color kColLabel = new Color(255, 228, 142);

    private final static int kLabelScore = 0;
    private final static int kLabelLines = 1;
    private final static int kLabelLevel = 2;
    private final static int kLabelBest = 3;
    private final static String kLabelStr[] = {
	"Score: ",
	"Lines: ",
	"Level: ",
	"Best : "
    };

    private final static String kCgiName[] = {
	"name",
	"score",
	"slevel",
	"elevel"
    };

    private final static String kHomePlace = "";

    private final static String kCppCode = "";

    private final static int kLogoFrames = 16;
    private final static int kLogoWidth = 39;
    private final static int kLogoHeight = 42;
    private final static int kLogoPause = 50;

    private final static int kCellWidth = 19;
    private final static int kCellHeight = 19;

    private final static int kTopScoreW = 200;
    private final static int kTopScoreH = 150;

    private final static int kDelta = 5;
    private final static int kSpace = 40;
    private final static int kNextBoxH = 133;
    private final static int kTableLins = 20;
    private final static int kTableCols = 12;
    private final static int kTableX = 10;
    private final static int kTableY = 10;
    private final static int kTableW = kCellWidth * kTableCols;
    private final static int kTableH = kCellHeight * kTableLins;

    private final static String kPieceColors =
	"\u0000\uf0f0\u00f0\uf000\u00a0\u00f0\u0000\uf000\u00f0\u0000\u00f0\ua000\u0030\u50f0";
    private final static String kPieces =
	"5455565766 5556656666 5455566555 5556646555 5455656655 5455566455 5455566655 " +
	"454654556555 535455565755 535455566355 545565666755 555665667555 545556657555 " +
	"444654555655 555657657555 445455656655 455455566555 545556576555 444555656655 ";

    // The current piece
    private int fPieceSquares;
    private int fPieceNo;
    private int fPieceNext;
    private int fPiece[][];
    private int fPieceLin;
    private int fPieceCol;
    private int fPieceLeftW;
    private int fPieceRightW;
    private int fPieceTopH;
    private int fPieceBottomH;

    // The sub-module
    private TopScore fTopScore;

    // Engine specific data
    private Thread fGameThread;
    private int fTimeStep;
    private long fTimeEvent;

    // Game specific data
    private int fTable[][];
    private Color fPieceColors[];
    private int fPieceList[][][];

    // The layout pieces
    private int fWidth;
    private int fHeight;
    private Image fSmallScreen;
    private Graphics fSmallGfx;
    private Image fBigScreen;
    private Graphics fBigGfx;

    // The game data
    private int fGameState;
    private final static int kGameNone   = 0;
    private final static int kGameOn     = 1;
    private final static int kGamePaused = 2;

    // the controls
    private Button bNew;
    private Button bPause;
    private Button bSetup;
    private Button bAbout;
    private final static String kNew    = "New";
    private final static String kPause  = "Pause";
    private final static String kResume = "Resume";
    private final static String kSetup  = "Setup";
    private final static String kAbout  = "About";

    // The configuration parameters
    private boolean fOptPentix;
    private String  fOptDBPath;
    private String  fOptCGIDir;
    private int     fOptStartLevel;
    private int     fOptDropStyle;
    private boolean fOptShowNetErr;
    private boolean fOptNextPiece;
    private boolean fPublicVersion;
    private String  fOptLogoFile;


    // Game statistics
    private String fGamePlayer = "Anonymous";
    private int fGameScore;
    private int fGameLines;
    private int fGameLevel;
    private int fGameBest;
    private int fGameStartLevel;

    // Interface to the dialog modules
    public synchronized void setOptions(int startLevel, int dropStyle, boolean nextInfo) {
	fOptStartLevel = startLevel;
	fOptDropStyle = dropStyle;
	fOptNextPiece = nextInfo;
	redrawNextPiece(null);
    }

    public void setShowNetErrOption(boolean showNetErr) {
	fOptShowNetErr = showNetErr;
    }

    public void enableSetupButton() {
	bSetup.enable();
    }

    public void enableAboutButton() {
	bAbout.enable();
    }

    public void sendPlayer(String name, int score, int endLevel, int startLevel) {
	fGamePlayer = name;

	String data[] = new String[kCgiName.length];
	data[0] = name;
	data[1] = Integer.toString(score);
	data[2] = Integer.toString(startLevel);
	data[3] = Integer.toString(endLevel);
	fTopScore.sendQuery(kCgiName, data);
    }

    private void createModules() {
	/* The logo */
	Image sprite = getImage(getCodeBase(), fOptLogoFile);
	Cartoon logo = new Cartoon(sprite, kLogoWidth, kLogoHeight,
	    kLogoFrames, kLogoPause);
	logo.move(fWidth - kLogoWidth - kDelta, kDelta);
	add(logo);

	// The topscore submodule
	URL script = null;
	if (!fPublicVersion) {
	    String dbScript = Alba.darkToBlue("\ue8d0\u616d\uf15b\u951b\u0de1\uaab3\u7b1d\u47f2\u3bcc\u9b34\uc706\ubac9", kToolIntern);
	    dbScript = fOptCGIDir + dbScript + fOptDBPath;
	    try {
		script = new URL(getCodeBase(), dbScript);
	    } catch (MalformedURLException ex) {
	    }
	}
	fTopScore = new TopScore(this, logo, script,
	    kColFore, kColFore, kColBack,
	    kTopScoreW, kTopScoreH);
	fTopScore.move(fWidth - kTopScoreW - kSpace, fHeight - kTopScoreH - 2 * kDelta - kNextBoxH);
	add(fTopScore);

	validate();
    }

    private void createColorList() {
	fPieceColors = new Color[kPieceColors.length() / 2];
	for (int k = 0; k < fPieceColors.length; k++) {
	    fPieceColors[k] = new Color((kPieceColors.charAt(k * 2) << 16)
		+ kPieceColors.charAt(k * 2 + 1));
	}
    }

    private void createPieceList() {
	char list[] = new char[kPieces.length()];
	kPieces.getChars(0, list.length, list, 0);
	int listLength = 0;
	for (int k = 0; k < list.length; k++) {
	    if (list[k] == ' ')
		listLength++;
	}
	if (!fOptPentix)
	    listLength = 7;

	fPieceList = new int[listLength][][];
	for (int k = 0, pos = 0; k < fPieceList.length; k++) {
	    int length = 0;
	    int tmp;
	    for (tmp = pos; list[tmp] != ' '; tmp++) {
		length++;
	    }

	    int piece[][] = new int[length / 2][2];
	    for (int m = 0; m < length; m++) {
		piece[m / 2][m % 2] = list[pos++] - '5';
	    }
	    pos++;
	    fPieceList[k] = piece;
	}
    }

    private void createButtons() {
	int x = kTableX + kTableW + kTableX +
	    (fWidth - kTableW - 2 * kTableX - kTopScoreW -
		kSpace - 80) / 2;
	int y = 240;

	bNew = new Button(kNew);
	bNew.setBackground(Color.lightGray);
	bNew.setForeground(Color.black);
	add(bNew);
	bNew.reshape(x, y, 80, 20);
	y += kSpace;

	bPause = new Button(kPause);
	bPause.setBackground(Color.lightGray);
	bPause.setForeground(Color.black);
	add(bPause);
	bPause.reshape(x, y, 80, 20);
	y += kSpace;

	bSetup = new Button(kSetup);
	bSetup.setBackground(Color.lightGray);
	bSetup.setForeground(Color.black);
	add(bSetup);
	bSetup.reshape(x, y, 80, 20);
	y += kSpace;

	bAbout = new Button(kAbout);
	bAbout.setBackground(Color.lightGray);
	bAbout.setForeground(Color.black);
	add(bAbout);
	bAbout.reshape(x, y, 80, 20);
    }

    private void initOptions() {
	String params;

	fOptPentix = false;
	if ((params = getParameter("GAMESTYLE")) != null &&
	    params.equals("Pentix")) {
	    fOptPentix = true;
	}
	fOptDBPath = getParameter("DATABASEPATH");
	fOptCGIDir = getParameter("CGIDIRECTORY");
	fOptLogoFile  = getParameter("LOGOFILE");

	fOptStartLevel = 0;
	fOptDropStyle = 0;
	fOptShowNetErr = true;
	fOptNextPiece = true;
    }

    private void createSetupDialog() {
	bSetup.disable();
	new Dialogs(this, Dialogs.kDialogSetup,
	    fOptStartLevel, fOptDropStyle, fOptShowNetErr, fOptNextPiece);
    }

    private void createAboutDialog() {
	bAbout.disable();
	new Dialogs(Dialogs.kDialogAbout, this);
    }

    private void drawStatics(Graphics g) {
	g.setColor(Color.gray);

	g.draw3DRect(kTableX - 2, kTableY - 2, kTableW + 2, kTableH + 2, false);
	g.drawRect(kTableX - 3, kTableY - 3, kTableW + 4, kTableH + 4);
	g.drawRect(kTableX - 4, kTableY - 4, kTableW + 6, kTableH + 6);
	g.draw3DRect(kTableX - 5, kTableY - 5, kTableW + 8, kTableH + 8, true);

	FontMetrics metrics = g.getFontMetrics();
	int fontAscent = metrics.getAscent();
	int black_label = 1;
	int width = kTopScoreW;
	int height = kNextBoxH;
	int next_x = fWidth - width - kSpace;
	int next_y = fHeight - kDelta - height;
	int fontHeight = fontAscent + metrics.getDescent();

	/* next string label */
	int strWidth = metrics.stringWidth(kStrNext);
	int str_x = next_x + (width - strWidth) / 2;
	int str_y = next_y + fontAscent;

	// the box frame starts at the middle of the label text
	int boxLine = fontHeight / 2;
	g.setColor(kColFore);
	g.draw3DRect(next_x + 2, next_y + 2 + boxLine,
		width - 5, height - 5 - boxLine, false);
	g.drawRect(next_x + 1, next_y + 1 + boxLine,
		width - 3, height - 3 - boxLine);
	g.draw3DRect(next_x, next_y + boxLine,
		width - 1, height - 1 - boxLine, true);
	g.clearRect(str_x - 5, next_y, strWidth + 10, fontHeight);
	g.drawString(kStrNext, str_x, str_y);

	/* the labels */
	int label_y = kTableY + fontAscent;
	g.setColor(kColLabel);
	for (int k = 0; k < kLabelStr.length; k++) {
	    g.drawString(kLabelStr[k], next_x, label_y);
	    label_y += fontHeight + black_label;
	}
    }

    private void drawTable(Graphics g, int bx, int by, int firstLin, int firstCol, int lins, int cols) {
	g.setColor(kColBack);
	g.fillRect(bx, by, cols * kCellWidth, lins * kCellHeight);

	for (int l = 0; l < lins; l++) {
	    int y = by + l * kCellHeight;
	    for (int c = 0; c < cols; c++) {
		int color;
		if ((color = fTable[l + firstLin][c + firstCol]) != -1) {
		    int x = bx + c * kCellWidth;
		    g.setColor(fPieceColors[color]);
		    g.fill3DRect(x, y, kCellWidth - 1, kCellHeight - 1, true);
		}
	    }
	}
    }

    private void drawCenteredString(Graphics g, int box_x, int box_y,
				    int width, int height,
				    String str, Color color) {
	FontMetrics metrics = g.getFontMetrics();
	int strWidth = metrics.stringWidth(str);
	int fontAscent = metrics.getAscent();
	int fontHeight = fontAscent + metrics.getDescent();

	int str_x = box_x + (width - strWidth) / 2;
	int str_y = box_y + (height - fontHeight) / 2;

	g.setColor(kColBack);
	g.fillRect(str_x - 3, str_y, strWidth + 6, fontHeight);
	g.setColor(color);
	g.drawString(str, str_x, str_y + fontAscent);
    }

    private void redrawTable(Graphics g) {
	if (fGameState == kGameNone) {
	    drawTable(fBigGfx, 0, 0, 0, 0, kTableLins, kTableCols);
	    drawCenteredString(fBigGfx, 0, 0, kTableW, kTableH,
		kMsgOver, Color.white);
	} else if (fGameState == kGameOn) {
	    drawTable(fBigGfx, 0, 0, 0, 0, kTableLins, kTableCols);
	} else if (fGameState == kGamePaused) {
	    fBigGfx.setColor(kColBack);
	    fBigGfx.fillRect(0, 0, kTableW, kTableH);
	    drawCenteredString(fBigGfx, 0, 0, kTableW, kTableH,
		kMsgPaused, Color.white);
	}

	g.drawImage(fBigScreen, kTableX, kTableY, this);
    }

    private void redrawNextPiece(Graphics g) {

	int boxWidth = kTopScoreW;
	int boxHeight = kNextBoxH;
	int box_x = fWidth - boxWidth - kSpace;
	int box_y = fHeight - kDelta - boxHeight;

	int width = fPieceSquares * kCellWidth;
	int height = fPieceSquares * kCellHeight;
	int next_x = box_x + (boxWidth - width) / 2;
	int next_y = box_y + (boxHeight - height) / 2 + kDelta;

	int piece[][] = fPieceList[fPieceNext];
	Color color = fPieceColors[fPieceNext % fPieceColors.length];

	int bottomH = 0, topH = 0;
	int rightW = 0, leftW = 0;
	for (int k = 0; k < piece.length - 1; k++) {
	    if (piece[k][1] > rightW)
		rightW = piece[k][1];
	    if (piece[k][1] < leftW)
		leftW = piece[k][1];

	    if (piece[k][0] > bottomH)
		bottomH = piece[k][0];
	    if (piece[k][0] < topH)
		topH = piece[k][0];
	}
	int lins = (fPieceSquares - bottomH + topH - 1) / 2 - topH;
	int cols = (fPieceSquares - rightW + leftW - 1) / 2 - leftW;

	fSmallGfx.setColor(kColBack);
	fSmallGfx.fillRect(0, 0, width, height);
	if (fOptNextPiece) {
	    fSmallGfx.setColor(color);
	    for (int k = 0; k < piece.length - 1; k++) {
		fSmallGfx.fill3DRect(kCellWidth * (cols + piece[k][1]), kCellHeight * (lins + piece[k][0]),
		    kCellWidth - 1, kCellHeight - 1, true);
	    }
	}

	if (g == null)
	    g = getGraphics();
	else
	    g = g.create();
	g.clipRect(next_x, next_y, width, height);
	g.drawImage(fSmallScreen, next_x, next_y, this);
	g.dispose();
    }

    private void redrawPieceArea(int topH, int leftW, int rightW, int bottomH, Graphics g) {
	int lins = fPieceLin + fPieceTopH + topH;
	int cols = fPieceCol + fPieceLeftW + leftW;
	int height = (-fPieceTopH + fPieceBottomH + bottomH + 1);
	int width = (-fPieceLeftW + fPieceRightW + rightW + 1);
	drawTable(fSmallGfx, 0, 0, lins, cols, height, width);

	int bx = kTableX + cols * kCellWidth;
	int by = kTableY + lins * kCellHeight;
	int bWidth = width * kCellWidth;
	int bHeight = height * kCellHeight;

	Graphics gfx = g.create();
	gfx.clipRect(bx, by, bWidth, bHeight);
	gfx.drawImage(fSmallScreen, bx, by, this);
	gfx.dispose();
    }

    private void redrawLabel(int label, Graphics g) {
	FontMetrics metrics = fSmallGfx.getFontMetrics();
	int fontAscent = metrics.getAscent();
	int fontHeight = fontAscent + metrics.getDescent();

	int str_x = fWidth - kTopScoreW - kSpace + metrics.stringWidth(kLabelStr[label]);
	int str_y = kTableY + label * (fontHeight + 1);

	int value = 0;
	switch (label) {
	    case kLabelScore:
		value = fGameScore;
		break;
	    case kLabelLines:
		value = fGameLines;
		break;
	    case kLabelLevel:
		value = fGameLevel;
		break;
	    case kLabelBest:
		value = fGameBest;
		break;
	}

	fSmallGfx.setColor(kColBack);
	fSmallGfx.fillRect(0, 0, 100, 20);
	fSmallGfx.setColor(kColLabel);
	fSmallGfx.drawString(Integer.toString(value), 0, fontAscent);

	g = g.create();
	g.clipRect(str_x, str_y, 100, 20);
	g.drawImage(fSmallScreen, str_x, str_y, this);
	g.dispose();
    }

    private synchronized void newGame() {
	/* Initialize the game data */
	clearTable();
	fPieceNext = -1;
	fGameLines = 0;
	fGameScore = 0;
	fGameLevel = fGameStartLevel = fOptStartLevel;
	setTimeStep(fGameLevel);

	/* Redraw the real status */
	Graphics g = getGraphics();
	redrawLabel(kLabelScore, g);
	redrawLabel(kLabelLevel, g);
	redrawLabel(kLabelLines, g);
	newPiece(g);
	redrawTable(g);

	/* Activate engine and refresh status */
	fGameState = kGameOn;
	bPause.setLabel(kPause);
	newGameThread();
	redrawTable(g);
	g.dispose();
    }

    private void gameOver(Graphics g) {
	fGameState = kGameNone;
	fGameThread = null;

	// Update the best score
	if (fGameScore > fGameBest) {
	    fGameBest = fGameScore;
	    redrawLabel(kLabelBest, g);
	}

	redrawTable(g);

	if (fPublicVersion) {
	    return;
	}

	int lastScore = fTopScore.getLastScore();
	if (fGameScore >= lastScore) {
	    new Dialogs(this, Dialogs.kDialogWinner, fGamePlayer,
		fGameScore, fGameLevel, fGameStartLevel);

	} else {
	    new Dialogs(this, Dialogs.kDialogLooser, fGameScore, lastScore);
	}
    }

    private void newPiece(Graphics g) {
	if (fPieceNext == -1) {
	    fPieceNext = (int) (fPieceList.length * Math.random());
	}

	fPieceNo = fPieceNext;
	fPieceNext = (int) (fPieceList.length * Math.random());
	fPiece = new int[fPieceList[fPieceNo].length][2];

	for (int k = 0; k < fPiece.length; k++)
	    System.arraycopy(fPieceList[fPieceNo][k], 0, fPiece[k], 0, 2);

	fPieceBottomH = fPieceTopH = fPieceRightW = fPieceLeftW = 0;
	for (int k = 0; k < fPiece.length - 1; k++) {
	    if (fPiece[k][1] > fPieceRightW)
		fPieceRightW = fPiece[k][1];
	    if (fPiece[k][1] < fPieceLeftW)
		fPieceLeftW = fPiece[k][1];
	    if (fPiece[k][0] > fPieceBottomH)
		fPieceBottomH = fPiece[k][0];
	    if (fPiece[k][0] < fPieceTopH)
		fPieceTopH = fPiece[k][0];
	}
	fPieceLin = -fPieceTopH;
	fPieceCol = (kTableCols - fPieceRightW + fPieceLeftW - 1) / 2 - fPieceLeftW;

	fPieceNo = fPieceNo % fPieceColors.length;
	redrawNextPiece(g);

	if (!freePlace()) {
	    gameOver(g);
	}
	putPiece(true);

	fTimeEvent = System.currentTimeMillis();
    }

    private boolean freePlace() {
	if (fPieceCol + fPieceLeftW < 0 ||
	    fPieceCol + fPieceRightW >= kTableCols ||
	    fPieceLin + fPieceTopH < 0 ||
	    fPieceLin + fPieceBottomH >= kTableLins) {
	    return false;
	}

	for (int k = 0; k < fPiece.length - 1; k++) {
	    if (fTable[fPieceLin + fPiece[k][0]][fPieceCol + fPiece[k][1]] != -1)
		return false;
	}
	return true;
    }

    private void putPiece(boolean on) {
	int type = (on) ? (fPieceNo) : (-1);
	for (int k = 0; k < fPiece.length - 1; k++) {
	    fTable[fPieceLin + fPiece[k][0]][fPieceCol + fPiece[k][1]] = type;
	}
    }

    private synchronized void movePiece(int dx) {
	/* delete the piece and try to move it */
	putPiece(false);
	fPieceCol += dx;

	if (freePlace()) {
	   putPiece(true);

	   Graphics g = getGraphics();
	   redrawPieceArea(0, -Math.max(0, dx), Math.abs(dx), 0, g);
	   g.dispose();

	} else {
	   fPieceCol -= dx;
	   putPiece(true);
	}
    }

    private synchronized void advancePiece() {
	Graphics g = getGraphics();

	/* delete the piece and try to advance it */
	putPiece(false);
	fPieceLin++;

	if (freePlace()) {
	    putPiece(true);

	    // Redraw the changed area
	    redrawPieceArea(-1, 0, 0, 1, g);

	} else {
	    fPieceLin--;
	    putPiece(true);

	    // Compute Game Score
	    int scoreFactor = 6;
	    if (!fOptNextPiece)
		scoreFactor += 2;
	    fGameScore += 10 + (1 + fGameLevel) * scoreFactor + (kTableLins - fPieceLin - 1) * 2;
	    boolean lines = checkForFullLines();

	    newPiece(g);

	    if (lines) {
		redrawTable(g);
		redrawLabel(kLabelLines, g);
		checkForNextLevel(g);
	    } else {
		redrawPieceArea(0, 0, 0, 0, g);
	    }
	    redrawLabel(kLabelScore, g);
	}

	g.dispose();
    }

    private synchronized void fastAdvance() {
	int old_line = fPieceLin;
	if (fOptDropStyle == 0)
	    throwPieceDown();
	else
	    advancePiece();
	if (fPieceLin != old_line)
	    fTimeEvent = System.currentTimeMillis();
    }

    private synchronized void throwPieceDown() {
	Graphics g = getGraphics();

	/* Delete the piece from its place */
	putPiece(false);
	redrawPieceArea(0, 0, 0, 0, g);

	/* Set Down the piece and update the table */
	do {
	    fPieceLin++;
	} while (freePlace());
	fPieceLin--;
	putPiece(true);

	/* Draw it on the screen */
	redrawPieceArea(0, 0, 0, 0, g);
	g.dispose();
    }

    private synchronized void rotatePiece(int clockwise) {
	int area_top = fPieceLin + fPieceTopH;
	int area_left = fPieceCol + fPieceLeftW;
	int area_bottom = fPieceLin + fPieceBottomH;
	int area_right = fPieceCol + fPieceRightW;

	/* Delete the piece from its place and try to rotate it */
	putPiece(false);
	computeRotation(clockwise);

	if (freePlace()) {
	    putPiece(true);

	    /* Draw it on the screen */
	    area_top = Math.min(area_top, fPieceLin + fPieceTopH);
	    area_left = Math.min(area_left, fPieceCol + fPieceLeftW);
	    area_bottom = Math.max(area_bottom, fPieceLin + fPieceBottomH);
	    area_right = Math.max(area_right, fPieceCol + fPieceRightW);
	    int lins = area_top;
	    int cols = area_left;
	    int width = area_right - area_left + 1;
	    int height = area_bottom - area_top + 1;

	    int x = kTableX + cols * kCellWidth;
	    int y = kTableY + lins * kCellHeight;
	    drawTable(fSmallGfx, 0, 0, lins, cols, height, width);

	    Graphics g = getGraphics();
	    g.clipRect(x, y, width * kCellWidth, height * kCellHeight);
	    g.drawImage(fSmallScreen, x, y, this);
	    g.dispose();

	} else {
	    computeRotation(-clockwise);
	    putPiece(true);
	}
    }

    private void computeRotation(int clockwise) {
	int pieceLength = fPiece.length;
	int zeroLin  = fPiece[pieceLength - 1][0];
	int zeroCol  = fPiece[pieceLength - 1][1];
	for (int k = 0; k < pieceLength; k++) {
	    int lin = fPiece[k][0];
	    fPiece[k][0] =  clockwise * fPiece[k][1];
	    fPiece[k][1] = -clockwise * lin;
	}
	fPieceLin += (zeroLin - fPiece[pieceLength - 1][0]) / 2;
	fPieceCol += (zeroCol - fPiece[pieceLength - 1][1]) / 2;

	int tmp;
	if (clockwise == 1) {
	    tmp = fPieceRightW;
	    fPieceRightW = -fPieceTopH;
	    fPieceTopH = fPieceLeftW;
	    fPieceLeftW = -fPieceBottomH;
	    fPieceBottomH = tmp;
	} else {
	    tmp = fPieceRightW;
	    fPieceRightW = fPieceBottomH;
	    fPieceBottomH = -fPieceLeftW;
	    fPieceLeftW = fPieceTopH;
	    fPieceTopH = -tmp;
	}
    }

    private boolean checkForFullLines() {
	int lines = 0;
	int scoreFactor = 30;
	if (!fOptNextPiece)
	    scoreFactor += 5;

	for (int r = kTableLins - 1; r >= 0; r--) {
	    boolean lineFull = true;

	    for (int c = 0; c < kTableCols; c++) {
		if (fTable[r][c] == -1)
		    lineFull = false;
	    }

	    if (lineFull) {
		fGameScore += scoreFactor * (kTableLins - r + lines);
		lines++;
		for (int nr = r; nr > 0; nr--) {
		    for (int c = 0; c < kTableCols; c++)
			fTable[nr][c] = fTable[nr - 1][c];
		}
		for (int c = 0; c < kTableCols; c++)
		    fTable[0][c] = -1;

		r++;
	    }
	}

	if (lines > 1) {
	    fGameScore += scoreFactor * lines * (lines - 1) / 2;
	}
	fGameLines += lines;

	if (lines == 0)
	    return false;
	return true;
    }

    private void checkForNextLevel(Graphics g) {
	if (fGameLines >= kTableLins * (fGameLevel - fGameStartLevel + 1)) {
	    fGameLevel++;
	    setTimeStep(fGameLevel);
	    redrawLabel(kLabelLevel, g);
	}
    }

    private void clearTable() {
	for (int k = 0; k < kTableLins; k++) {
	    for (int m = 0; m < kTableCols; m++)
		fTable[k][m] = -1;
	}
    }

    private void pauseGame(Graphics g) {
	fGameState = kGamePaused;
	bPause.setLabel(kResume);
	fGameThread = null;
	redrawTable(g);
    }

    private void resumeGame(Graphics g) {
	fGameState = kGameOn;
	bPause.setLabel(kPause);
	newGameThread();
	redrawTable(g);
    }

    private synchronized void pauseResumeGame() {
	Graphics g = getGraphics();

	if (fGameState == kGameOn) {
	    pauseGame(g);
	} else if (fGameState == kGamePaused) {
	    resumeGame(g);
	}
	g.dispose();
    }

    private void newGameThread() {
	if (fGameThread == null) {
	    fGameThread = new Thread(this);
	    fGameThread.setPriority(Thread.MIN_PRIORITY);
	    fGameThread.start();
	}
    }

    private void setTimeStep(int gameLevel) {
	int newTimeStep = 600;
	for (int k = 0; k < gameLevel; k++) {
	    int minus;
	    if (k < 6) {
		minus = 60;
	    } else {
		minus = newTimeStep / 7;
	    }
	    newTimeStep -= minus;
	}
	fTimeStep = newTimeStep;
    }

    /* Applet Functions */
    public void init() {
	Dimension size = size();
	fWidth = size.width;
	fHeight = size.height;

	setLayout(null);

	fPublicVersion = Alba.isStephen(this, Alba.darkToBlue("\u5598\u89fb\u4595\u9062\u1e54\u28f2\u5b8e\uf2fe\u1e9d\u2a88\uf75c\u84cf\u54f3\u2872\u1a19\ufee0", kToolIntern));

	initOptions();
	createButtons();
	createModules();

	fPieceSquares = (fOptPentix)?(5):(4);

	Font font = new Font("Courier", Font.BOLD, 16);
	fSmallScreen = createImage((1 + fPieceSquares) * kCellWidth,
							   (1 + fPieceSquares) * kCellHeight);
	fSmallGfx = fSmallScreen.getGraphics();
	fSmallGfx.setFont(font);
	fBigScreen = createImage(kTableW, kTableH);
	fBigGfx = fBigScreen.getGraphics();
	fBigGfx.setFont(font);

	fTable = new int[kTableLins][kTableCols];
	createColorList();
	createPieceList();

	fGameState = kGameNone;
	fGameBest = 0;
	newGame();
	setBackground(kColBack);

	if (fPublicVersion) {
	    new Dialogs(this, Dialogs.kDialogPubVer);
	}
    }

    public void start() {
	if (fGameState == kGameOn) {
	    newGameThread();
	}
	fTopScore.start();
    }

    public void stop() {
	fGameThread = null;
	fTopScore.stop();
    }

    public boolean action(Event evt, Object obj) {
	Object what = evt.target;
	if (what == bNew) {
	    newGame();
	} else if (what == bPause) {
	    pauseResumeGame();
	} else if (what == bSetup) {
	    createSetupDialog();
	} else if (what == bAbout) {
	    bAbout.disable();
	    new Dialogs(Dialogs.kDialogAbout, this);
	} else {
	    return false;
	}
	return true;
    }

    public boolean keyDown(Event evt, int key) {
	switch (key) {
	    case Event.UP:
	    case '8':
	    case 'i':
	    case 'I':
		if (fGameState == kGameOn)
		    rotatePiece(-1);
		break;
		
	    case Event.DOWN:
	    case '0':
	    case 'k':
	    case 'K':
		if (fGameState == kGameOn)
		    fastAdvance();
		break;
		
	    case Event.RIGHT:
	    case '6':
	    case 'l':
	    case 'L':
		if (fGameState == kGameOn)
		    movePiece(+1);
		break;
		
	    case Event.LEFT:
	    case '4':
	    case 'j':
	    case 'J':
		if (fGameState == kGameOn)
		    movePiece(-1);
		break;
		
	    case '5':
		if (fGameState == kGameOn)
		    rotatePiece(+1);
		break;

	    default:
		return false;
	}
	return true;
    }

    public synchronized void paint(Graphics g) {
	g.setFont(new Font("Courier", Font.BOLD, 16));
	drawStatics(g);
	redrawTable(g);
	redrawLabel(kLabelScore, g);
	redrawLabel(kLabelLevel, g);
	redrawLabel(kLabelLines, g);
	redrawLabel(kLabelBest, g);
	redrawNextPiece(g);
    }

    /* Runnable Interface */
    public void run() {
	for (long time = System.currentTimeMillis(); true; ) {

	    time += fTimeStep;
	    try {
		long wait = time - System.currentTimeMillis();
		if (wait < 0)
		    wait = 0;
		Thread.sleep(wait);
	    } catch (InterruptedException ex) {
	    }
	    if (Thread.currentThread() != fGameThread)
		break;

	    if (fTimeEvent != 0) {
		time = fTimeEvent;
		fTimeEvent = 0;
	    } else {
		advancePiece();
	    }
	}
    }

    /* Observer Interface */
    public void update(Observable who, Object obj) {
	if (who == null && obj != null && obj instanceof String[] && fOptShowNetErr) {
	    new Dialogs(this, Dialogs.kDialogNetErr, fOptShowNetErr, (String[]) obj);
	}
    }
}
