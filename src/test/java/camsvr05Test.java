/*
 * Tests the camsvr05 viewer applet against a loopback HttpServer that each test starts fresh.
 * Tests steer the server's answer through volatile fields (status, body, Content-Length, stall),
 * which the handler reads on its own pool threads. Most tests build the applet in a Frame with a
 * stub, wait until its fetch and prepare threads run, then poll public applet fields and sample
 * pixel colours of resultImage. One test calls the static getImage directly, with no threads
 * started. Cleanup stops the applet only if it was started, disposes the Frame and stops the
 * server.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.AdjustmentEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Drives the applet as its host does, against a small camera server that serves a JPEG of four
// coloured quadrants (red, green / blue, yellow) encoded here.
public class camsvr05Test
{
   /**
    * Index i fills column i%2 and row i/2, so red is top left, green top right, blue bottom left
    * and yellow bottom right.
    */
   static final Color[] QUADRANTS={ Color.red,Color.green,Color.blue,Color.yellow };

   static
   {
      // Headers and body go out at once, as from the camera (see stubs/CameraServer.java).
      System.setProperty("sun.net.httpserver.nodelay","true");
   }

   HttpServer server;
   URL codeBase;
   /**
    * Both are written on server threads and read by the test thread, so they are volatile. The
    * count is only read to see it grow.
    */
   volatile String lastRequest;
   volatile int requests;
   // What the server answers: a status, a body, and whether it sends a Content-Length and the whole
   // body.
   volatile int status=200;
   /**
    * The default body matches the applet's wid and hgt params of 320 by 240.
    */
   volatile byte[] body=jpeg(320,240);
   volatile boolean contentLength=true,stall=false;

   camsvr05 applet;
   Frame frame;
   Thread prepare;

   @Before
   public void startServer() throws Exception
   {
      // Port 0 lets the system pick a free port, which is read back when building codeBase.
      server=HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),0),0);
      // A cached pool lets a stalled answer, asleep for 3 s, run beside later requests instead of
      // holding them up.
      server.setExecutor(Executors.newCachedThreadPool());
      server.createContext("/",ex ->
      {
         lastRequest=ex.getRequestURI().toString();
         // Each setting is read once per request, so a test changing it mid-answer cannot mix two
         // setups in one response.
         byte[] b=body;
         int code=status;
         boolean whole=!stall;
         // HttpServer treats a length of 0 as chunked encoding, so no Content-Length header is
         // sent.
         ex.sendResponseHeaders(code,contentLength ? b.length : 0);
         try ( OutputStream out=ex.getResponseBody() )
         {
            // A stall sends only the first 100 bytes and keeps the connection open for 3 s, so the
            // reader sees a body that stops short.
            out.write(b,0,whole ? b.length : 100);
            out.flush();
            if ( !whole )
               Thread.sleep(3000);
         }
         catch ( InterruptedException e )
         {
         }
         // Counted only after the body is done, so a stalled answer counts once its sleep ends.
         requests++;
      });
      server.start();
      // The trailing slash makes relative URLs such as "jpg1?0.6" resolve to the root context.
      codeBase=new URL("http://127.0.0.1:"+server.getAddress().getPort()+"/");
   }

   @After
   public void stopAll()
   {
      // fetch is null when the test never started the applet (the getImage test), so stop() runs
      // only after a start.
      if ( applet != null && applet.fetch != null )
         applet.stop();
      if ( frame != null )
         frame.dispose();
      server.stop(0);
   }

   static byte[] jpeg(int width,int height)
   {
      BufferedImage image=new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
      Graphics g=image.getGraphics();
      for ( int i=0; i < 4; i++ )
      {
         g.setColor(QUADRANTS[i]);
         // The expression groups as (i%2*width)/2. For width 320, height 240 and i=3, x=160 and
         // y=120, giving a 160 by 120 yellow block at the bottom right.
         g.fillRect(i%2*width/2,i/2*height/2,width/2,height/2);
      }
      ByteArrayOutputStream out=new ByteArrayOutputStream();
      try
      {
         ImageIO.write(image,"jpeg",out);
      }
      catch ( Exception e )
      {
         throw new RuntimeException(e);
      }
      return out.toByteArray();
   }

   static void await(String what,BooleanSupplier condition) throws InterruptedException
   {
      // Polls every 20 ms for up to 10 s, then fails with the description.
      long deadline=System.currentTimeMillis()+10000;
      while ( !condition.getAsBoolean() )
      {
         assertTrue("timed out waiting for "+what,System.currentTimeMillis() < deadline);
         Thread.sleep(20);
      }
   }

   // The applet in a Frame, with the host's params and code base: init(), the Frame shown, start(),
   // until the fetch thread runs.
   void startApplet(int rot) throws Exception
   {
      Map<String,String> params=Map.of("wid","320","hgt","240","rot",""+rot);
      applet=new camsvr05();
      applet.setStub(new AppletStub()
      {
         public boolean isActive() { return true; }
         public URL getDocumentBase() { return codeBase; }
         public URL getCodeBase() { return codeBase; }
         public String getParameter(String name) { return params.get(name); }
         public AppletContext getAppletContext() { return null; }
         public void appletResize(int width,int height) { }
      });
      frame=new Frame();
      frame.add(applet);
      applet.init();
      frame.pack();
      frame.setVisible(true);
      // Threads alive before start() are recorded, so the prepare thread found afterwards is the
      // one this start made, not one left by an earlier loop pass.
      var before=Thread.getAllStackTraces().keySet();
      applet.start();
      await("the fetch thread",() -> applet.fetch != null && applet.fetch.isAlive());
      prepare=Thread.getAllStackTraces().keySet().stream()
         .filter(t -> t instanceof camsvr05.prepareThread && !before.contains(t))
         .findFirst().get();
   }

   // True when resultImage shows the served quadrants in the order given, clockwise from top left.
   boolean shows(Color... order)
   {
      BufferedImage image=(BufferedImage)applet.resultImage;
      int w=image.getWidth(),h=image.getHeight();
      // Samples the centre of each quadrant in clockwise order: top left, top right, bottom right,
      // bottom left. The 40-per-channel tolerance absorbs JPEG loss.
      int[][] at={ { w/4,h/4 },{ 3*w/4,h/4 },{ 3*w/4,3*h/4 },{ w/4,3*h/4 } };
      for ( int i=0; i < 4; i++ )
      {
         Color c=new Color(image.getRGB(at[i][0],at[i][1]));
         if ( Math.abs(c.getRed()-order[i].getRed()) > 40 || Math.abs(c.getGreen()-order[i].getGreen()) > 40
              || Math.abs(c.getBlue()-order[i].getBlue()) > 40 )
            return false;
      }
      return true;
   }

   boolean straight()
   {
      // Clockwise from top left, the unturned picture reads red, green, yellow, blue.
      return shows(Color.red,Color.green,Color.yellow,Color.blue);
   }

   Image fetch(URL url,Image current)
   {
      // The second buffer is sized for 320 by 240 at three bytes per pixel.
      return camsvr05.getImage(url,new byte[8192],new byte[320*240*3],null,applet,current);
   }

   @Test
   public void liveViewShowsTheServedFrames() throws Exception
   {
      startApplet(0);
      // The first request shows the default quality of 0.6.
      await("a frame asked for at quality 0.6",() -> "/jpg1?0.6".equals(lastRequest));
      await("the served picture",this::straight);
      assertFalse(applet.errorLoad);
   }

   @Test
   public void qualityBarSetsTheQueryOnceLetGo() throws Exception
   {
      startApplet(0);
      await("the first frame",this::straight);
      applet.qualityBar.setValue(90);
      // The last argument is isAdjusting. While it is true, the fetch URL must stay at 0.6.
      applet.adjustmentValueChanged(new AdjustmentEvent(applet.qualityBar,AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED,
                                                                 AdjustmentEvent.TRACK,90,true));
      assertEquals("/jpg1?0.6",applet.fetch.url.getFile());
      applet.qualityBar.setValue(30);
      // With isAdjusting false, the value 30 becomes the query 0.3.
      applet.adjustmentValueChanged(new AdjustmentEvent(applet.qualityBar,AdjustmentEvent.ADJUSTMENT_VALUE_CHANGED,
                                                                 AdjustmentEvent.TRACK,30,false));
      await("a frame asked for at quality 0.3",() -> "/jpg1?0.3".equals(lastRequest));
   }

   @Test
   public void rotTurnsThePictureAndSwapsTheCanvasForQuarterTurns() throws Exception
   {
      // Rows are for rot 1 to 3. A clockwise quarter turn moves the bottom-left blue to the top
      // left.
      Color[][] expected={ { Color.blue,Color.red,Color.green,Color.yellow },
                           { Color.yellow,Color.blue,Color.red,Color.green },
                           { Color.green,Color.yellow,Color.blue,Color.red } };
      for ( int rot=1; rot <= 3; rot++ )
      {
         startApplet(rot);
         // Quarter turns swap the canvas to 240 by 320.
         Dimension size=rot == 2 ? new Dimension(320,240) : new Dimension(240,320);
         assertEquals(size,applet.canvas.getSize());
         Color[] order=expected[rot-1];
         await("the picture turned by rot "+rot,() -> shows(order));
         // Each pass stops its applet and frame, so the next rot starts fresh.
         applet.stop();
         frame.dispose();
      }
   }

   @Test
   public void clickTurnsThePictureHalfATurn() throws Exception
   {
      startApplet(0);
      await("the first frame",this::straight);
      // A press at (10,10) turns rot from 0 to 2.
      applet.mousePressed(new MouseEvent(applet.canvas,MouseEvent.MOUSE_PRESSED,0,0,10,10,1,false));
      assertEquals(2,applet.rot);
      await("the picture half turned",() -> shows(Color.yellow,Color.blue,Color.red,Color.green));
   }

   @Test
   public void stopEndsBothThreads() throws Exception
   {
      startApplet(0);
      await("the first frame",this::straight);
      applet.stop();
      await("the fetch thread to end",() -> !applet.fetch.isAlive());
      await("the prepare thread to end",() -> !prepare.isAlive());
   }

   @Test
   public void getImageKeepsTheFrameOnTimeOutsAndGivesNullOnFailures() throws Exception
   {
      applet=new camsvr05();
      Image current=new BufferedImage(1,1,BufferedImage.TYPE_INT_RGB);
      URL url=new URL(codeBase,"jpg1?0.6");

      assertEquals(320,fetch(url,current).getWidth(null));

      contentLength=false;
      // A chunked answer without Content-Length leaves the current image in place, as does a
      // stalled body below.
      assertSame(current,fetch(url,current));

      contentLength=true;
      stall=true;
      assertSame(current,fetch(url,current));

      stall=false;
      body="no jpeg".getBytes();
      // A body that is not a JPEG, a 404 and a refused connection each give null.
      assertNull(fetch(url,current));

      body=jpeg(320,240);
      status=404;
      assertNull(fetch(url,current));

      int closed;
      // The port is bound and then released on close, leaving a port where nothing should be
      // listening.
      try ( ServerSocket socket=new ServerSocket(0) )
      {
         closed=socket.getLocalPort();
      }
      assertNull(fetch(new URL("http://127.0.0.1:"+closed+"/jpg1?0.6"),current));
   }

   @Test
   public void fetchLoopRetriesSkipsOtherSizesAndStopsAfterFiftyFailures() throws Exception
   {
      startApplet(0);
      await("the first frame",this::straight);

      // Only a run of failures counts: a good frame clears the error and the count.
      status=404;
      await("the error shown",() -> applet.errorLoad);
      // Even at 50 failures, one good frame clears errorLoad, and the thread goes on.
      applet.fetch.errorcount=50;
      status=200;
      await("a good frame to clear the error",() -> !applet.errorLoad);

      // Drawn over the picture, the smaller frame would put its yellow quadrant where red is sampled.
      body=jpeg(160,120);
      int served=requests;
      // More than two further answers must arrive. Since straight() still holds, none of the 160
      // by 120 frames was drawn.
      await("frames of another size",() -> requests > served+2);
      assertTrue(straight());

      status=404;
      await("the error shown again",() -> applet.errorLoad);
      assertTrue(applet.runStatus);
      // At 50 failures, the next failure ends the fetch thread. errorLoad stays set and runStatus
      // turns false.
      applet.fetch.errorcount=50;
      await("the fetch thread to stop",() -> !applet.fetch.isAlive());
      assertTrue(applet.errorLoad);
      assertFalse(applet.runStatus);
      await("the prepare thread to end",() -> !prepare.isAlive());
   }
}
