package com.calrinex.net;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.NoSuchElementException;
import java.util.Observable;
import java.util.Vector;

/**
 * Communicate with CGI programs using HTTP requests
 *
 * Sends queries from its own thread and passes the replies
 * to the registered Observers.
 *
 *  <b>Methods:</b>
 *     Cgi(java.net.URL dest): 
 *             Creates a CGI interface for the 'dest' location (file on the server).
 *     void setDelay(int ms):
 *             How often, in ms, to send the query to the server.
 *     void setQuery(String query[]):
 *             The query sent periodically - alternating name and value.
 *     void sendUrgent(String query[]):
 *             Queues a query to be sent as soon as possible (see setQuery).
 *     String[] sendSyncron(String query[], boolean notifyObs):
 *             Sends a query and waits for the reply.
 *     void start() / void stop():
 *             Starts / stops the communication thread.
 *
 *  Observers receive kBeginConnection, then the reply lines
 *  (null on a network error), then kEndConnection.
 *
 * <b>Uses:</b>
 *    URL
 *    URLConnection
 **/

public class Cgi extends Observable implements Runnable 
{
  /* Sent to observers when a connection starts and ends. */
  public final static int kBeginConnection = 1;
  public final static int kEndConnection = 2;

  /**
   * run wakes once per second, so fDelay takes effect in whole steps of 1000 ms.
   */
  private final static int kTimeStep = 1000;

  private URL fURL;
  private int fDelay;
  private int fTime;

  private String fQuery[];
  private Vector fUrgent;

  private Thread fThread;

  /**
   * 
   * @param destination URL of the CGI program
   **/
  public Cgi(URL destination) 
  {
    fURL = destination;
    fDelay = 0;
    fTime = 0;
    fQuery = null;
    fUrgent = new Vector();
    fThread = null;
  }

  public void start() 
  { 
    /* Creates Thread. */
    if (fThread == null) {
      fThread = new Thread(this);
      fThread.setPriority(Thread.MIN_PRIORITY);
      fThread.start();
    }
  }

  public void stop()  
  { 
    /* Destroys Thread. */
    fThread = null; 
  }

  /**
   * Seteaza frecventa de "pregatire"
   * @param miliseconds Number of MS between two CGI data transmission
   **/
  public void setDelay(int miliseconds) 
  { 
    fDelay = miliseconds;

    /*
     * Sends query immediately.
     */
    fTime = fDelay;
  }

  /**
   * Seteaza textul trimis la server
   * repetat la o perioada fDelay de timp
   */
  public void setQuery(String names[]) 
  { 
    fQuery = names; 
  }

  /**
   * 
   * @param names String[] to send - ALTERNATING name and value!!!
   */
  public void sendUrgent(String names[])
  {
    // Vector is synchronized, so other threads can add while run removes.
    fUrgent.addElement(names);
  }

  /**
   * Sends the query and waits for the reply.
   * @param names query - alternating name and value
   * @param notifyObs whether observers are notified about the connection and the reply
   * @return the reply lines, or null on a network error
   */ 
  public String[] sendSyncron(String names[], boolean notifyObs)
  {
    String reply[];

    /* Witness internet connection start. */
    if (notifyObs) {
      setChanged();
      notifyObservers(new Integer(kBeginConnection));
    }

    /* Send the messages and receive the reply. */
    reply = doConnection(composeQuery(names));

    /* Notify observers about it. */
    if (notifyObs) {
      setChanged();
      notifyObservers(reply);
    }

    /* Witness internet connection termination. */
    if (notifyObs) {
      setChanged();
      notifyObservers(new Integer(kEndConnection));
    }

    return reply;
  }

  private String[] getUrgent()
  {
    Object v = null;
    try {
      // An empty queue throws, and the method then returns null.
      v = fUrgent.firstElement();
      fUrgent.removeElementAt(0);
    } catch (NoSuchElementException exc) {
    } catch (ArrayIndexOutOfBoundsException exc) {}
    return (String[]) v;
  }

  /**
   *  Pregateste un String pentru transmitere.
   *  @param codes alternating name and value
   */
  private String composeQuery(String codes[])
  {
    // A null query leads doConnection to send no body.
    if (codes == null) { return null; }

    StringBuffer compose = new StringBuffer();

    int i = 0;
    while (i < codes.length) {
      // Pairs are joined as name=value&... so {"a","1","b","2"} gives "a=1&b=2". With an odd
      // length the last name goes out without "=".
      compose.append(URLEncoder.encode(codes[i++]));
      if (i < codes.length) { 
	compose.append("="); 
	compose.append(URLEncoder.encode(codes[i++])); 
      }
      if (i < codes.length) { compose.append("&"); }
    }

    return compose.toString();
  }

  /**
   * Sends the query to the server and reads the reply.
   * @param query pre-formatted query, or null to send nothing
   * @return the reply lines, or null on a network error
   */
  private String[] doConnection(String query)
  {
    Vector lines;

    try {
      URLConnection serverConnection = fURL.openConnection();

      /* Do not use caching. */
      serverConnection.setUseCaches(false);

      /*
       * Prepare whatever string as a CGI string, if not null.
       */
      if (query != null) {
	/* Let Java know you want to write to the connection. */
	serverConnection.setDoOutput(true);
	/* Write the query to the connection. */
	PrintStream out = new PrintStream(new BufferedOutputStream(
	                                     serverConnection.getOutputStream()));
	out.print(query);
	// The body must be closed before the reply is read.
	out.close();
      }

      /*
       * Receive the reply.
       */
      lines = new Vector(10);
      DataInputStream in = new DataInputStream(new BufferedInputStream(
	                                          serverConnection.getInputStream()
	                                                                      ));
      String s;
      // readLine strips line terminators and turns bytes into chars without a charset.
      while ((s = in.readLine()) != null)
	lines.addElement(s);

      /*
       * Compose the reply String - one element per line.
       */
      String reply[] = new String[lines.size()];
      lines.copyInto(reply);

      /*
       * Close connection.
       */
      in.close();

      return reply;
    } catch (IOException exc) { ; }

    return null;
  }

  public void run() 
  {
    // Without a URL the thread ends at once and queued queries are never sent.
    if (fURL == null) {return;} /* No destination. */

    String urgent[];

    while (Thread.currentThread() == fThread) {
      // Queued queries go before the periodic one, one per pass. Sending one also restarts the
      // periodic count.
      if ((urgent = getUrgent()) != null) {
	sendSyncron(urgent, true);
	fTime = 0;
      }
      else if (fTime >= fDelay) {
	// A delay of 0 disables periodic sending.
	if (fDelay > 0)
	  sendSyncron(fQuery, true);
	fTime = 0;
      }

      /* now wait */
      try {
	Thread.sleep(kTimeStep);
      } catch (InterruptedException exc) { ; }
      // Only sleep time is counted, so the period is fDelay plus the time spent in connections.
      fTime += kTimeStep;
    }
  }
}
