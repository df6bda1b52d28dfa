/*
 * Shows a live camera feed as a series of JPEG frames polled over HTTP from the host the applet
 * came from, optionally turned in quarter steps. init builds a canvas sized to the turned frame
 * and a quality scrollbar whose value goes into the request URL. start makes the offscreen
 * resultImage and launches run, which resolves host and port and starts two threads. fetchImage
 * downloads and decodes frames into the shared bufferImage and hands each one to prepareThread
 * through the imageEmpty flag, guarded by waitObj. prepareThread draws the frame, turned by rot,
 * into resultImage and paints the canvas from it; clearing runStatus ends both loops.
 */
import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Panel;
import java.awt.Scrollbar;
import java.awt.Toolkit;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.DirectColorModel;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;

public class camsvr05
       extends Applet
       implements Runnable, AdjustmentListener, MouseListener
{
   /**
    * Loop condition of both worker threads; the UI thread sets and clears it, and fetchImage
    * clears it after too many failed loads.
    */
   volatile boolean runStatus;

   /**
    * dLength is the pixel count, e.g. 320x240 gives 76800; it sizes prepareThread's pixel arrays
    * and, times three, the download buffer.
    */
   int dWidth,dHeight,dLength;

   Scrollbar qualityBar=new Scrollbar();

   Canvas canvas;
   Panel qualityPanel;

   boolean errorLoad;

   /**
    * Latest decoded frame, written by fetchImage and read by prepareThread and the canvas; null
    * until a load succeeds, and again after a failed one.
    */
   volatile Image bufferImage;
   /**
    * Frame in display orientation; only prepareThread draws into it, through resultGraphics, and
    * the canvas copies it to the screen.
    */
   Image resultImage;
   Graphics resultGraphics;

   Thread newThr;

   Color panelCol=Color.lightGray;

   Panel pN;

   /**
    * Quality sent as the URL query, kept as the scrollbar value over 100.
    */
   float val=0.6f;

   fetchImage fetch;

   String host;

   int port;

   Object waitObj=new Object();

   /**
    * True while no frame waits for prepareThread; fetchImage sets it false to hand a frame over,
    * and prepareThread sets it true on taking it.
    */
   volatile boolean imageEmpty=true;

   /**
    * Quarter turns 0 to 3; mousePressed changes it while prepareThread reads it for each frame.
    */
   int rot=0;
   int rotprev=0;

   MemoryImageSource sourceImage;

   boolean debug=false;

   public void init()
   {
      String wp=getParameter("wid"); // Image width
      String hp=getParameter("hgt"); // Image height
      String ro=getParameter("rot"); // Rotation in quarter turns

      // Missing parameters fall back to 320x240 with no turn; a non-numeric value makes parseInt
      // throw out of init.
      if ( wp == null ) wp="320";
      dWidth=Integer.parseInt(wp.trim());

      if ( hp == null ) hp="240";
      dHeight=Integer.parseInt(hp.trim());

      if ( ro == null ) ro="0";
      rot=Integer.parseInt(ro.trim());

      if ( debug )
         System.out.println(dWidth+" "+dHeight+" "+rot);

      dLength=dWidth*dHeight;

      Panel pN=new Panel();
      pN.setLayout(new BorderLayout(0,0));

      // Odd quarter turns swap width and height, so rot 1 with 320x240 gives a 240x320 canvas.
      if ( rot%2 == 0 )
         canvas=new MyCanvas(new Dimension(dWidth,dHeight));
      else
         canvas=new MyCanvas(new Dimension(dHeight,dWidth));

      pN.add(canvas);

      Panel pS=new Panel();

      qualityPanel=new MyPanel(new Dimension(160,6));
      qualityPanel.setLayout(new BorderLayout(0,0));

      // With a visible amount of 10 the highest reachable value is 110 minus 10, so the range is
      // 10 to 100 and val runs from 0.1 to 1.0.
      qualityBar=new Scrollbar(Scrollbar.HORIZONTAL,0,10,10,110);

      qualityBar.setUnitIncrement(1);
      qualityBar.setBlockIncrement(5);
      qualityBar.setValue(60);
      qualityBar.addAdjustmentListener(this);

      qualityPanel.add(qualityBar);

      pS.add(new Label("Quality",Label.RIGHT));
      pS.add(qualityPanel);
      pS.add(new Label("SECuRET",Label.LEFT));

      setBackground(panelCol);
      pN.setBackground(Color.white);
      pS.setBackground(panelCol);

      add(pN);
      add(pS);

      canvas.addMouseListener(this);

      validate();
      repaint();

      qualityBar.requestFocus();
   }

   public void start()
   {
      // Same swap as the canvas in init; resultImage must match the turned size that prepareThread
      // draws.
      if ( rot%2 == 0 )
         resultImage=canvas.createImage(dWidth,dHeight);
      else
         resultImage=canvas.createImage(dHeight,dWidth);

      resultGraphics=resultImage.getGraphics();

      // Set before the thread starts, or both worker loops would exit at once.
      runStatus=true;

      newThr=new Thread(this);
      newThr.start();
   }

   public void stop()
   {
      // Clearing runStatus ends both loops; the interrupts and notifyAll wake the prepare and
      // fetch threads where they sleep or wait. fetch is null until run() has made it.
      runStatus=false;

      newThr.interrupt();
      if ( fetch != null ) fetch.interrupt();

      synchronized ( waitObj )
      {
         waitObj.notifyAll();
      }
   }

   public void run()
   {
      host=getCodeBase().getHost();
      port=getCodeBase().getPort();

      if ( debug )
         System.out.println(host+" "+port+" "+getCodeBase());

      // A codebase with no host part falls back to the local machine on port 80.
      if ( "".equals(host) )
      {
         host="127.0.0.1";
         port=80;
      }

      // getPort gives -1 when the codebase names no port, so the HTTP default is used.
      if ( port == -1 ) port=80;

      // From here newThr holds prepareThread, so that stop() interrupts it.
      newThr=new prepareThread(this);
      newThr.start();

      try
      {
         Thread.sleep(50);
      }
      catch ( InterruptedException e )
      {
      }

      // fetch must exist before setUrls writes its url.
      fetch=new fetchImage(this);
      setUrls();
      fetch.start();
   }

   /**
    * Replaces the URL the fetch loop uses on its next request, e.g. val 0.6 gives /jpg1?0.6;
    * before run has made fetch the dereference throws and the catch drops the change, but val
    * keeps it for the setUrls call in run.
    */
   public void setUrls()
   {
      try
      {
         fetch.url=new URL("http://"+host+":"+port+"/jpg1?"+val);
      }
      catch ( Exception e )
      {
      }
   }

   class fetchImage
         extends Thread
   {
      camsvr05 parent;
      URL url;

      /**
       * input_buffer takes each read; imgbytearray holds the whole body at 3 bytes per pixel, e.g.
       * 230400 bytes at 320x240.
       */
      byte[] input_buffer=new byte[8192];

      byte[] imgbytearray;
      byte[] imgusebyte;
      int errorcount;

      public fetchImage(camsvr05 camsvr)
      {
         imgbytearray=new byte[dLength*3];
         parent=camsvr;
      }

      public void run()
      {
         while ( runStatus )
         {
            // A read timeout returns the previous image, so that pass hands the last frame over
            // again and does not count as a failure.
            bufferImage=getImage(url,input_buffer,imgbytearray,imgusebyte,parent,bufferImage);

            // Cleared every pass so the error text shows only while the latest load has failed.
            errorLoad=false;

            if ( bufferImage==null )
            {
               errorLoad=true;

               errorcount++;

               // The 51st failure in a row ends both loops; any success resets the count below.
               if ( errorcount > 50 )
                  runStatus=false;

               if ( debug )
                  System.out.println("errorLoad "+errorcount);

               // Paints from this thread so the error text shows at once; getGraphics may give
               // null, which paint and the dispose check allow.
               Graphics g=canvas.getGraphics();
               canvas.paint(g);
               if ( g != null ) g.dispose();

               try
               {
                  // stop interrupts this sleep, and the loop then sees runStatus false.
                  Thread.sleep(1000);
               }
               catch ( InterruptedException e )
               {
               }

               continue;
            }

            errorcount=0;

            Thread.yield();

            // hand the frame over to prepareThread once it has consumed the previous one
            if ( bufferImage.getWidth(null) == dWidth && bufferImage.getHeight(null) == dHeight )
            {
               synchronized ( waitObj )
               {
                  // Block until prepareThread has taken the previous frame, so each frame is
                  // handed over at most once; stop() ends the wait.
                  while ( imageEmpty == false && runStatus )
                  {
                     try
                     {
                        waitObj.wait();
                     }
                     catch ( InterruptedException e )
                     {
                     }
                  }

                  // prepareThread reads bufferImage itself, so it takes whatever frame is there
                  // when it wakes.
                  imageEmpty=false;

                  waitObj.notifyAll();
               }
             }
         }

         // Reached once runStatus is false, by stop or by too many failures; stop then wakes the
         // other thread.
         parent.stop();
      }
   }

//
// fetch image and return image (current image on read timeout, null on other failures)
//
   public static Image getImage(URL url,byte[] input_buffer,byte[] imgbytearray,
                                          byte[] imgusebyte,camsvr05 parent,Image current)
   {
      // imgusebyte is reassigned only locally, so the caller's field is never set.
      HttpURLConnection httpConn;
      InputStream in=null;
      int response=-1;

      try
      {
         URLConnection uc=url.openConnection();

         if ( !(uc instanceof HttpURLConnection) )
            throw new IOException("Not an HTTP connection.");

         httpConn=(HttpURLConnection)uc;
         httpConn.setAllowUserInteraction(false);
         // A connect or blocking read running past two seconds raises SocketTimeoutException,
         // which returns current.
         httpConn.setConnectTimeout(2000);
         httpConn.setReadTimeout(2000);
         httpConn.setInstanceFollowRedirects(true);
         httpConn.setRequestMethod("GET");
         httpConn.setUseCaches(false);
         httpConn.setDoInput(true);
         httpConn.setRequestProperty("accept","image/jpeg,text/html,text/plain");
         httpConn.connect();

         response=httpConn.getResponseCode();

         if ( response == 200 )
         {
            int c=0;
            int avail;
            int bytes_read=0;
            int sumread=0;

            in=httpConn.getInputStream();

            int cont_len=0;

            try
            {
               // A missing header makes trim throw; that, a non-number or a length of zero or less
               // goes to the timeout catch and keeps the current image.
               cont_len=Integer.parseInt(uc.getHeaderField("Content-Length").trim());
            }
            catch ( Exception e )
            {
               cont_len=0;
            }

            if ( cont_len <= 0 )
               throw new SocketTimeoutException("invalid Content-Length");

            int outstanding=0;
            int prev_outstanding=-1;
            int whoops=0;

            int maxread=input_buffer.length;

            // Polls available rather than blocking on read, for at most 8192 passes, stopping once
            // Content-Length bytes are in.
            for ( c=0; c < 8192; c++ )
            {
               avail=in.available();

               if ( avail > 0 )
               {
                  bytes_read=in.read(input_buffer,0,Math.min(maxread,avail));
                  if ( bytes_read == -1 ) break;
                  // A body longer than imgbytearray makes arraycopy throw, which the general catch
                  // turns into null.
                  System.arraycopy(input_buffer,0,imgbytearray,sumread,bytes_read);
                  sumread+=bytes_read;
               }
               outstanding=cont_len-sumread;
               if ( outstanding <= 0 )
                  break;
               // prev_outstanding starts at -1, so the first pass never counts; whoops counts
               // passes in a row with no new bytes, the first three each sleep 10 ms and the
               // fourth throws as a timeout.
               if ( outstanding == prev_outstanding )
               {
                  if ( ++whoops > 3 )
                     throw new SocketTimeoutException("pre-empted read time out");
                  Thread.yield();
                  Thread.sleep(10);
               }
               else
                  whoops=0;
               Thread.yield();
               prev_outstanding=outstanding;
            }

            if ( in != null )
            {
               in.close();
            }

            // Trims to the bytes read, since createImage decodes the whole array it gets.
            imgusebyte=new byte[sumread];

            System.arraycopy(imgbytearray,0,imgusebyte,0,sumread);

            Image image=Toolkit.getDefaultToolkit().createImage(imgusebyte);

            // Waiting for the decode means the returned image knows its size, so the size check in
            // the fetch loop sees real values.
            MediaTracker tracker=new MediaTracker(parent);

            tracker.addImage(image,0);

            try
            {
               tracker.waitForID(0);
            }
            catch ( InterruptedException e )
            {
               e.printStackTrace();
            }

            // A corrupt or partial JPEG counts as an error and gives null.
            if ( tracker.isErrorAny() )
               return null;
            else
            {
               return image;
            }
         }
         else
            return null;
      }
      catch ( SocketTimeoutException ste )
      {
         try
         {
            if ( in != null )
               in.close();
         }
         catch ( IOException e )
         {
         }
         // current may itself be null before any frame has loaded.
         return current; 
      }
      catch ( Exception e )
      {
         try
         {
            if ( in != null )
               in.close();
         }
         catch ( IOException e1 )
         {
         }
         return null;
      }
   }

   public void adjustmentValueChanged(AdjustmentEvent event)
   {
      // Ignores events while the thumb is dragged; only the final value changes the URL.
      if ( event.getValueIsAdjusting() ) return;

      qualityBar.requestFocus();

      // E.g. value 75 gives val 0.75.
      val=(float)qualityBar.getValue()/100;

      setUrls();
   }

   public void mouseReleased(MouseEvent e)
   {
   }

   public void mouseEntered(MouseEvent e)
   {
   }

   public void mouseExited(MouseEvent e)
   {
   }

   public void mouseClicked(MouseEvent e)
   {
   }

   public void mousePressed(MouseEvent e)
   {
      qualityBar.requestFocus();

      // Adding 2 mod 4 turns the picture half a turn and keeps rot's parity, 0 to 2 and 1 to 3, so
      // the canvas and resultImage sizes stay right.
      rot+=2;
      rot%=4;
   }

   class MyCanvas
         extends Canvas
   {
      Dimension size;

      public MyCanvas(Dimension size)
      {
         this.size=size;
         setForeground(Color.cyan);
         setFont(new Font("Arial",Font.PLAIN,10));
      }

      public Dimension getPreferredSize()
      {
         return size;
      }

      /**
       * Skips the background clear of the default update.
       */
      public void update(Graphics g)
      {
         paint(g);
      }

      public void paint(Graphics g)
      {
         if ( g == null ) return;

         // Before the first frame it shows "Loading ...", unless a load has failed; otherwise it
         // copies resultImage, the last frame prepareThread drew.
         if ( bufferImage==null )
         {
            if ( !errorLoad )
            {
               g.setColor(Color.cyan);
               g.drawString("Loading ...",25,30);
            }
         }
         else
            g.drawImage(resultImage,0,0,this);

         if ( errorLoad )
         {
            g.setColor(Color.cyan);
            g.drawString("Failed to find resource url - retrying.",25,50);

            // No more loads happen once runStatus is cleared, so the user is asked to reload.
            if ( !runStatus )
               g.drawString("Please reload.",25,70);
         }
      }
   }

   /**
    * Fixed preferred size gives the scrollbar a 160x6 slot.
    */
   class MyPanel
         extends Panel
   {
      Dimension size;

      public MyPanel(Dimension size)
      {
         this.size=size;
         setForeground(Color.cyan);
         setFont(new Font("Arial",Font.PLAIN,10));
      }

      public Dimension getPreferredSize()
      {
         return size;
      }

      public void update(Graphics g)
      {
         paint(g);
      }
   }

   class prepareThread
         extends Thread
   {
      private camsvr05 parent;

      Image imgInstance;

      int [] inPixels;
      int [] outPixels;

      /**
       * Masks match the default ARGB ints PixelGrabber yields, so turned pixels keep their
       * colours.
       */
      DirectColorModel dcm=new DirectColorModel(32,0x00ff0000,0x0000ff00,0x000000ff,0xff000000);

      Image outputImage;

      public prepareThread(camsvr05 par)
      {
         parent=par;
      }

      public void run()
      {
         while( runStatus )
         {
            synchronized ( waitObj )
            {
               // imageEmpty is true while no new frame is waiting; stop() notifies waitObj so this
               // wait can end, and with no new frame the loop is left.
               while( imageEmpty && runStatus )
               {
                  try
                  {
                     waitObj.wait();
                  }
                  catch ( InterruptedException e )
                  {
                  }
               }

               // Reached when stop wakes the wait with no frame waiting.
               if ( imageEmpty ) break;

               // Taken inside the monitor; once the lock is released fetchImage may replace
               // bufferImage, but imgInstance keeps this frame.
               imgInstance=bufferImage;

               // Lets fetchImage hand over the next frame while this one is drawn.
               imageEmpty=true;

               waitObj.notifyAll();
            }
     
            if ( rot == 0 )
               resultGraphics.drawImage(imgInstance,0,0,parent);
            else
            {
               // rot 2 flips both axes by swapping the source corners
               if ( rot == 2 )
                  resultGraphics.drawImage(imgInstance,0,0,dWidth,dHeight,dWidth,dHeight,0,0,parent);
               else
                  drawRotatedImage(imgInstance,imgInstance.getWidth(null),imgInstance.getHeight(null));
			}

            // The canvas is painted straight from this thread, not through repaint, once the new
            // frame is drawn; the Graphics it takes is disposed after.
            Graphics g=canvas.getGraphics();
            canvas.paint(g);
            if ( g != null ) g.dispose();
		 }

         parent=null;
      }

      /**
       * Quarter-turn path: grabs the frame's pixels, writes them in turned order into outPixels
       * and draws the result, height wide and width tall, into resultImage.
       */
      public void drawRotatedImage(Image inImage,int width,int height)
      {
         // A frame of dWidth by dHeight fills exactly dLength ints, and fetchImage hands over only
         // that size.
         if ( inPixels == null ) inPixels=new int[dLength];
         if ( outPixels == null ) outPixels=new int[dLength];

         PixelGrabber pg=new PixelGrabber(inImage,0,0,width,height,inPixels,0,width);
         try
          {
            pg.grabPixels();
          }
         catch ( InterruptedException e )
          {
          }

         try
         {
            if ( rot == 1 )
            {
               int ct=0;
               // For a 2x2 input a b / c d, outPixels becomes c a / d b.
               for ( int c=0; c < width; c++ )
                  for ( int r=height-1; r >= 0; r-- )
                  {
                     outPixels[ct]=inPixels[r*width+c];
                     ct++;
                  }

               // Made once and shared by both quarter turns, whose shapes match; later frames
               // rewrite the outPixels array it was built over.
               if ( sourceImage == null )
                  sourceImage=new MemoryImageSource(height,width,dcm,outPixels,0,height);

               outputImage=canvas.createImage(sourceImage);
               resultGraphics.drawImage(outputImage,0,0,parent);
            }
            else
            {
               if ( rot == 3 )
               {
                  int ct=0;
                  // Reads columns from the right, each top to bottom: a b / c d becomes b d / a c.
                  for ( int c=width-1; c >= 0; c-- )
                     for ( int r=0; r < height; r++ )
                     {
                        outPixels[ct]=inPixels[r*width+c];
                        ct++;
                     }

                  if ( sourceImage == null )
                     sourceImage=new MemoryImageSource(height,width,dcm,outPixels,0,height);

                  outputImage=canvas.createImage(sourceImage);
                  resultGraphics.drawImage(outputImage,0,0,parent);
                }
            }
         }
         catch ( Exception e )
         {
            // Any failure, e.g. an index out of range, skips this frame's draw, and the canvas
            // shows the previous resultImage.
            return;
         }
      }
   }
}
