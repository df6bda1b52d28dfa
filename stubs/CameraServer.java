// A stand-in for the camera's web server, for trying the viewer where no camera is at hand; the
// camera itself is a device and is not rebuilt. GET /jpg1?<q> answers a newly drawn width x height
// JPEG (four coloured quadrants, the frame's number and q) at compression quality q; any other
// path is the file under the folder it was started in, so the applet host can load the jar.
// Start it from the project root: java stubs/CameraServer.java [port [width height]]
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public class CameraServer
{
   static int width=320,height=240;
   static AtomicInteger frames=new AtomicInteger();

   public static void main(String[] args) throws IOException
   {
      // Headers and body go out at once, as from the camera: held back by Nagle's algorithm, the
      // body would come after the viewer's short read time-out.
      System.setProperty("sun.net.httpserver.nodelay","true");
      int port=args.length > 0 ? Integer.parseInt(args[0]) : 8088;
      if ( args.length > 2 )
      {
         width=Integer.parseInt(args[1]);
         height=Integer.parseInt(args[2]);
      }
      HttpServer server=HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(),port),0);
      server.createContext("/",CameraServer::handle);
      server.start();
      System.out.println("Camera server stand-in on http://127.0.0.1:"+port+"/ ("+width+"x"+height+")");
   }

   static void handle(HttpExchange ex) throws IOException
   {
      String path=ex.getRequestURI().getPath();
      byte[] body;
      if ( path.equals("/jpg1") )
      {
         float q;
         try
         {
            q=Float.parseFloat(ex.getRequestURI().getQuery());
         }
         catch ( Exception e )
         {
            q=-1;
         }
         if ( !(q >= 0 && q <= 1) )
         {
            ex.sendResponseHeaders(400,-1);
            ex.close();
            return;
         }
         body=frame(frames.incrementAndGet(),q);
         ex.getResponseHeaders().set("Content-Type","image/jpeg");
      }
      else
      {
         Path file=Path.of("."+path);
         if ( !Files.isRegularFile(file) )
         {
            ex.sendResponseHeaders(404,-1);
            ex.close();
            return;
         }
         body=Files.readAllBytes(file);
      }
      if ( ex.getRequestMethod().equals("HEAD") )
      {
         ex.getResponseHeaders().set("Content-Length",""+body.length);
         ex.sendResponseHeaders(200,-1);
      }
      else
      {
         ex.sendResponseHeaders(200,body.length);
         ex.getResponseBody().write(body);
      }
      ex.close();
   }

   // Draws frame number n, in place of the camera's picture, and encodes it as JPEG at quality q.
   static byte[] frame(int n,float q) throws IOException
   {
      BufferedImage image=new BufferedImage(width,height,BufferedImage.TYPE_INT_RGB);
      Graphics2D g=image.createGraphics();
      Color[] colors={ Color.red,Color.green,Color.blue,Color.yellow };
      for ( int i=0; i < 4; i++ )
      {
         g.setColor(colors[i]);
         g.fillRect(i%2*width/2,i/2*height/2,width-width/2,height-height/2);
      }
      g.setColor(Color.white);
      g.drawString("frame "+n+"  q "+q,10,20);
      g.dispose();

      ImageWriter writer=ImageIO.getImageWritersByFormatName("jpeg").next();
      ImageWriteParam param=writer.getDefaultWriteParam();
      param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      param.setCompressionQuality(q);
      ByteArrayOutputStream out=new ByteArrayOutputStream();
      try ( MemoryCacheImageOutputStream stream=new MemoryCacheImageOutputStream(out) )
      {
         writer.setOutput(stream);
         writer.write(null,new IIOImage(image,null,null),param);
      }
      writer.dispose();
      return out.toByteArray();
   }
}
