package com.calrinex.gfx;

import java.applet.AudioClip;
import java.awt.Canvas;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;

/*
 * Class that implements an image animation based on 
 * consecutive frames located on the same image.
 *
 *  external calls:
 *         Cartoon(Image img, int width, int height, int noFrames, int timeStep)
 *         void loop()
 *         void play()
 *         void stop()
 *         void paint(Graphics screen)
 *         void update(Graphics screen)
 */

public class Cartoon extends Canvas 
  implements Runnable, AudioClip 
{

  /* Time step between frames. */
  private int fTimeStep;

  /* Looping or once. */
  private boolean fLooping;

  /* Sides of each frame. */
  private int fWidth;
  private int fHeight;

  /* The image that contains all frames. */
  private Image fImgSource;

  /* Set of frames. */
  private Image fImages[];

  /* Frame to paint next. */
  private int fCurrentFrame;

  /* Asynchron loading. */
  private Thread fInitThread;

  /* Current animation. */
  private Thread fThread;

  /* Image loaded. */
  private boolean fImgLoaded;

  public Cartoon(Image imgSource, int width, int height, 
		 int noFrames, int timeStep) 
  {
    /* set variables */
    fWidth = width;
    fHeight = height;
    resize(fWidth, fHeight);

    fImgSource = imgSource;

    fCurrentFrame = 0;
    fTimeStep = timeStep;

    fImages = new Image[noFrames];

    /*
     * Activate asynchron images loading.
     */
    fImgLoaded = false;
    fInitThread = new Thread(this);
    fInitThread.setPriority(Thread.MIN_PRIORITY);
    fInitThread.start();
  }

  private void loadImages()
  {
    /* Activate images loading with MediaTracking. */
    MediaTracker track = new MediaTracker(this);
    track.addImage(fImgSource, 0);
    try {
      track.waitForAll();
    } catch (InterruptedException exc) {;}
    // Frames are cut only after a load without errors. Otherwise paint keeps clearing the area.
    if (!track.isErrorID(0))
      fImgLoaded = true;
    /* Refresh on-screen representation. */
    repaint();
  }

  private void newThread()
  {
    if (fThread == null) {
      fThread = new Thread(this);
      fThread.setPriority(Thread.MIN_PRIORITY);
      fThread.start();
    }
  }

  private void createFrames()
  {
    // Clearing the flag first means the frames are cut once, on the first paint after loading.
    fImgLoaded = false;
    // Frames are read row by row from a grid. For example, a 300 wide source with 50 wide frames
    // gives 6 columns, so frame 7 is at column 1, row 1.
    int columns = fImgSource.getWidth(this) / fWidth;
    for (int i=0; i<fImages.length; i++) {
      fImages[i] = createImage(fWidth, fHeight);
      Graphics draw = fImages[i].getGraphics();
      draw.drawImage(fImgSource, -fWidth*(i % columns), -fHeight*(i / columns), this);
      draw.dispose();
    }
  }

  public void update(Graphics screen)
  {
    paint(screen);
  }

  public void paint(Graphics screen) 
  {
    /*
     * If image has been load, create the frames.
     */
    if (fImgLoaded)
      createFrames();
    /*
     * Paint current frame.
     */
    if (fImages[fCurrentFrame] != null)
      screen.drawImage(fImages[fCurrentFrame], 0, 0, this);
    else
      screen.clearRect(0, 0, fWidth, fHeight);
  }

  public void run() 
  {
    /*
     * Asyncron image loading.
     */
    if (Thread.currentThread() ==fInitThread) {
      loadImages();
      return;
    }

    /* variables for timing */
    long wait = 0L;
    long end = System.currentTimeMillis();

    /* now show animation */
    while (Thread.currentThread() == fThread) {
      /* choose new frame */
      fCurrentFrame++;
      if (fCurrentFrame >= fImages.length) {
	fCurrentFrame = 0;
	// In play mode the frames show as 1..n-1 and then 0, after which the thread ends.
	if (!fLooping) { fThread = null; }
      }

      /* draw current frame for animation */
      repaint();

      /* wait some time */
      end += fTimeStep;
      wait = end - System.currentTimeMillis();
      wait = Math.max(0, wait);
      try { 
	Thread.sleep(wait); 
      } catch (InterruptedException exc) { ; }
    }

    /* next time will be for frame 0 */
    if (fCurrentFrame != 0) {
      fCurrentFrame = 0;
      repaint();
    }
  }

  /* interface for AudioClip */
  public void loop()  { fLooping = true; newThread(); }
  public void play()  { fLooping = false; newThread(); }
  public void stop()  { fThread = null; }

}
