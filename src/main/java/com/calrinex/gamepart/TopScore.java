package com.calrinex.gamepart;

import com.calrinex.net.Cgi;
import com.calrinex.util.Alba;

import java.applet.AudioClip;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.net.URL;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;
import java.util.Random;

/*
 * TopScore:
 * Prints current top scores.
 * Sends encrypted queries to a CGI program and shows its reply.
 *
 * external calls:
 *     TopScore(Observer superGame, AudioClip video, 
 *              URL destination, Color colBor, Color colFore, 
 *              Color colBack, int width, int height)
 *     int getLastScore()
 *     void sendQuery(String names[], String values[])
 *     void start()
 *     void stop()
 *     void paint(Graphics screen)
 *
 * Uses:
 *     com.calrinex.util.Alba
 *     com.calrinex.net.Cgi
 */

public class TopScore extends Canvas implements Observer 
{

  /* Delay between automatic send all data to CGI - 1 hour. */
  private final static int kCgiTimeStep = 1*60*60*1000;

  /* Error messages. */
  private final static String kMsgServerErr = "Server error";
  private final static String[] kMsgProtoErr = {"Protocol error", 
					 "The received message does not follow the communication protocol."};
  private final static String[] kMsgNetErr = {"Network error",
					   "An error has occured during the network connection",
					   "The data could not be read nor written"};

  /* List of "known" months. */
  private final static String[] kMonth = {"Jan", "Feb", "Mar", "Apr", "May",
					  "Jun", "Jul", "Aug", "Sep", "Oct",
					  "Nov", "Dec"};

  /* Used for CGI security. */
  private final static String kToolExtern = "TOOL_KEY_PLACEHOLDER";
  private final static String kCgiTool = "tool";

  private final static String kTitle   = "Best of Internet";

  /* Protocol - agreed "vocabulary" for communiation. */
  private final static String kSuccess = "success";
  private final static String kError   = "error";

  /* Screen attributes. */
  private final static int kDelta = 5;
  private int fWidth;
  private int fHeight;

  private Thread fInitThread;

  private Color fColBorder;
  private Color fColFore;
  private Color fColBack;

  /* Notified when an error occures. */
  private Observer fObserver;

  /* Communication object - wrapper for httpnet communication. */
  private Cgi fCgi;

  /* Sound manager. */
  private AudioClip fVideoClip;

  /* Double buffering support. */
  private Image fExtraScreen;
  private Graphics fExtraGfx;

  /* Holds top score. */
  private int fScore[];
  private String fName[];
  private String fDate[];
  /**
   * Taken from the second line of a successful reply. It stays 0 until the first such reply.
   */
  private int fLastScore;

  public TopScore(Observer superGame, AudioClip video,
		  URL destination,
		  Color colBor, Color colFore,
		  Color colBack, int width, int height) 
  {
    setBackground(colBack);

    fVideoClip = video;

    fColBorder = colBor;
    fColFore = colFore;
    fColBack = colBack;
    fWidth = width;
    fHeight = height;
    resize(fWidth, fHeight);

    fObserver = superGame;

    /* build objects and parts of this - based on input parameters */
    createModules(destination);
  }

  public void start()     
  { 
    /*
     * Send a query to interrogate CGI for the first time
     * and start it's timing scheme.
     */
    if (fCgi != null)
      fCgi.start();
  }
  public void stop()      
  { 
    if (fCgi != null)
      fCgi.stop();
  }

  public int getLastScore()
  {
    return fLastScore;
  }

  /*
   * Method used to expedite a query to the server.
   * Encrypts the send data.
   */
  public void sendQuery(String names[], String values[])
  {
    /*
     * Create data for security lock. 
     */
    char salt[] = new char[8];
    Random r = new Random();
    // Each random int fills two chars, its high 16 bits and then its low 16 bits, so the body
    // advances i twice. The 8 chars take 4 calls.
    for (int i=0; i<salt.length; i++) {
      int a = r.nextInt();
      salt[i++] = (char)(a >> 16);
      salt[i] = (char)(a & 0xffff);
    }
    String seed = new String(salt);
    /*
     * Encrypt send data.
     */
    String query[] = new String[2*(names.length+1)];
    for (int i=0; i<names.length; i++) {
      query[i*2] = names[i];
      // Every value is keyed by the same per-query seed. The seed itself is sent only in the tool
      // field, keyed by kToolExtern.
      query[i*2 + 1] = Alba.uuEncode(Alba.blueToDark(values[i], seed));
    }
    /*
     * Add special field for security check.
     */
    query[names.length*2] = kCgiTool;
    // The tool pair always goes last, after the caller's fields.
    query[names.length*2 + 1] = Alba.uuEncode(Alba.blueToDark(seed, kToolExtern));
    /*
     * Send query.
     */
    if (fCgi != null)
      fCgi.sendUrgent(query);
  }

  private void createModules(URL destination)
  {
    /* create communication module */
    if (destination != null) {
      fCgi = new Cgi(destination);
      fCgi.addObserver(this);
      // setQuery is never called here, so each periodic request goes out with no body and only
      // reads the reply.
      fCgi.setDelay(kCgiTimeStep);
    }
  }

  /*
   * After receiving the reply from CGI as a correct message -
   * interpretes it and updtaes screen.
   */
  private void useReceived(String lines[])
  {
    // A reply needs at least the status line and the last-score line.
    if (lines.length < 2) {
      /* cu c-ar fi - nu mai exista protocol */
      fObserver.update(null, kMsgProtoErr);
      return;
    }
    if (kSuccess.equals(lines[0])) {
      try {
	interpretReceivedMessage(lines);
      } catch (NumberFormatException exc) {
	/* a field is not a number - drop the half read list */
	fScore = null;
	fObserver.update(null, kMsgProtoErr);
      }
      repaint();
    }
    else if (kError.equals(lines[0])) {
      /*
       * Server error.
       */
      lines[0] = kMsgServerErr;
      fObserver.update(null, lines);
    }
    else {
      /*
       * Invalid answer from server.
       */
      fObserver.update(null, kMsgProtoErr);
    }
  }

  private void paintTop(Graphics screen) 
  {
    screen.setFont(new Font("Courier", Font.BOLD, 16));
    FontMetrics met = screen.getFontMetrics();
    /* size title */
    int tLen = met.stringWidth(kTitle);
    int x = (fWidth - tLen)/2;
    int ascent = met.getAscent();
    int height = ascent + met.getDescent();
    /* clear background */
    screen.setColor(fColBack);
    screen.fillRect(0, 0, fWidth, fHeight);
    /* draw border */
    int heightTitle2 = height/2;
    screen.setColor(fColBorder);
    // Three nested rectangles are drawn. Their top edge is lowered by half the title height so the
    // title sits across the border.
    screen.draw3DRect(2, 2+heightTitle2, fWidth-5, fHeight-5-heightTitle2, false);
    screen.drawRect(1, 1+heightTitle2, fWidth-3, fHeight-3-heightTitle2);
    screen.draw3DRect(0, heightTitle2, fWidth-1, fHeight-1-heightTitle2, true);
    /* erase border under title */
    screen.setColor(fColBack);
    // Clears 5 pixels beyond each side of the title so the border does not run through the text.
    screen.fillRect(x-5, 0, tLen+10, height);
    /* draw title (guess who) */
    screen.setColor(fColBorder);
    screen.drawString(kTitle, x, ascent);

    if (fScore == null || fDate == null || fName == null)
      return;

    /* prepare data drawing */
    screen.setFont(new Font("TimesRoman", Font.PLAIN, 14));
    met = screen.getFontMetrics();
    ascent = met.getAscent();
    int descent = met.getDescent();
    int oneLine = ascent + descent;
    // Free vertical space between entries, where each entry is two lines plus 1 pixel. For
    // example, fHeight 200, title 20, oneLine 16 and 3 entries give (200-20-33*3)/4 = 20.
    int space = (fHeight - height - (2*oneLine + 1)*fScore.length)/(fScore.length + 1);
    x = 10;

    /* draw top score */
    screen.setColor(fColFore);
    for (int i=0; i<fScore.length; i++) {
      int y = height + space*(i+1) + (2*oneLine + 1)*i + ascent;
      screen.drawString(fName[i], x, y);
      y += ascent + descent + 1;
      screen.drawString("Score: " + fScore[i], x, y);
      // The date is right-aligned with a 10 pixel margin, on the same baseline as the score.
      screen.drawString(fDate[i], fWidth - 10 - met.stringWidth(fDate[i]), y);
    }
  }

  /*
   * After receiving the reply from CGI as a correct message -
   * interpretes it and updtaes top score.
   * external calls: useReceived()
   */  
  private void interpretReceivedMessage(String lines[])
  {
    Date when = new Date();

    /*
     * Allocate top score.
     */
    int n = (lines.length - 2) / 3;
    // The arrays are replaced before parsing, so a parse failure leaves them partly filled.
    // useReceived then clears fScore.
    fScore = new int[n];
    fName = new String[n];
    fDate = new String[n];

    /*
     * Read received data.
     */
    fLastScore = Integer.parseInt(lines[1]);
    for (int i=0; i<n; i++) {
      fScore[i] = Integer.parseInt(lines[2 + i*3]);
      fName[i] = Alba.uuDecode(lines[2 + i*3 + 2]);
      // The reply gives seconds and Date takes milliseconds. getMonth is 0-based, which matches
      // kMonth, and getYear counts from 1900. Both use the local time zone.
      when.setTime(1000L*Long.parseLong(lines[2 + i*3 + 1]));
      StringBuffer temp = new StringBuffer();
      temp.append(when.getDate());
      temp.append("/");
      temp.append(kMonth[when.getMonth()]);
      temp.append("/");
      temp.append(1900 + when.getYear());
      fDate[i] = temp.toString();
    }
  }

  public void paint(Graphics screen) 
  {
    // createImage can return null before the component is displayable, so the buffer is made on
    // the first paint rather than in the constructor.
    if (fExtraGfx == null) {
      fExtraScreen = createImage(fWidth, fHeight);
      fExtraGfx = fExtraScreen.getGraphics();
    }
    paintTop(fExtraGfx);
    screen.drawImage(fExtraScreen, 0, 0, this);
  }

  /**
   * The default update clears the background first. Skipping that avoids flicker, and paintTop
   * repaints the whole area itself.
   */
  public void update(Graphics screen) 
  {
    paint(screen);
  }

  public void update(Observable who, Object what)
  {
    /* check from who the information is */
    if (who == fCgi) {
      // Cgi passes null in place of reply lines when the connection failed.
      if (what == null) {
	fObserver.update(null, kMsgNetErr);
	return;
      }
      /* check what type of information it is */
      if (what instanceof Integer) {
	int type = ((Integer)what).intValue();
	// The clip works as a busy indicator during connections. It must be non-null whenever a
	// destination was given.
	if (type == Cgi.kBeginConnection) {
	  /* start loop animation */
	  fVideoClip.loop();
	}
	else if (type == Cgi.kEndConnection) {
	  /* stop loop animation */
	  fVideoClip.stop();
	}
      }
      else if (what instanceof String[]) {
	useReceived((String[]) what);
      }
    }
  }

}
