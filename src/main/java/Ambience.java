/*
 * Runs a photo slideshow that drives the lamp. A worker thread, started by the constructor,
 * repeatedly loads a photo, either from the local photos directory or by following links on a web
 * page. It scales the photo into a FRM_W by FRM_H pixel array and averages the mid-tone pixels
 * into one colour. It then reveals the photo in IMG_T steps of randomly chosen columns, while
 * Calibrate.setColor moves the lamp from the previous mean colour to the new one. The loop ends
 * once Terminal clears isLaunched.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Random;
import java.util.TreeMap;

import javax.swing.JComponent;
import javax.swing.JFrame;

import org.devlib.schmidt.imageinfo.ImageInfo;

/**  ambience lighting, fades photos in and sends their mean colour to the lamp */
class Ambience extends Remote {
  final static int FRM_W = 1272;
  final static int FRM_H = 1024;
  /**
   * Number of fade steps; also the width of the black strip painted to the right of the image.
   */
  final static int IMG_T = 8;

  JFrame myJFrame;
  Container myContainer;
  JComponent myJComponent;
 
  boolean isLocal;
  /**
   * File names under photos/, listed once; in local mode the run loop cycles through them by
   * index.
   */
  String[] myPhotos; 
  BufferedImage myBufferedImage;
  /**
   * Page scanned in web mode; each pass replaces it first with the next-page link and then with
   * the photo address.
   */
  String myAddress = "http://www.fotocommunity.de/pc/pc/channel/2/extra/new/display/10675394";
  
  Ambience ( Terminal terminal, boolean local) {
    myTerminal = terminal;
    isLocal = local;
    myPhotos = new File("photos/.").list();
    // Web mode needs no photos folder; one empty name keeps the index wrapping.
    if (myPhotos==null || myPhotos.length==0) myPhotos = new String[] {""};
    for (int i=0; i<myPhotos.length; i++) {
      System.out.println( myPhotos[i]);
    }
    myJFrame = new JFrame("");
    myContainer = new Container();
    myContainer.setLayout(new BorderLayout());
    // Paints nothing until run has created myBufferedImage, which this component shares with the
    // worker thread.
    myJComponent = new JComponent() {
      public void paintComponent(Graphics g) {
	      if (myBufferedImage!=null) {
	        g.setColor(new Color(0,0,0));
	        g.fillRect(FRM_W,0,IMG_T,FRM_H);
	        g.drawImage(myBufferedImage, 0,0,this);
        }
      }
    };
    myJComponent.repaint();
    myContainer.add("Center",myJComponent);
    myJFrame.getContentPane().add(myContainer);
    myJFrame.setLocation(0, 0);
    myJFrame.setSize(
      FRM_W+IMG_T,
      FRM_H+27
    );
    myJFrame.setVisible(true);
    myThread = new Thread(this);
    myThread.start();
  }

  public void run() {
    int index=0;
    int jndex=0;
    int mean_r=0, mean_g=0, mean_b=0;
    int next_r=0, next_g=0, next_b=0;
    int mean_r2=0, mean_g2=0, mean_b2=0;
    // interl is the frame as shown and keeps the previous photo in columns not yet revealed;
    // pixels holds the newly scaled photo.
    int[] interl = new int[FRM_W*FRM_H];
    int[] pixels = new int[FRM_W*FRM_H];
    int[] delta_r = new int[IMG_T];
    int[] delta_g = new int[IMG_T];
    int[] delta_b = new int[IMG_T];
    double weigth=0.0;
    Random random = new Random(System.currentTimeMillis());
    // Random float keys sort the column indices into a random order for each reveal.
    TreeMap shuffle = new TreeMap();
    myBufferedImage = new BufferedImage( FRM_W, FRM_H, BufferedImage.TYPE_INT_RGB);
    URL addressURL=null, fileURL=null;
    try {
      addressURL = new URL(myAddress);
    } catch (MalformedURLException ec) { System.out.println( ec); }
    while (myTerminal.isLaunched) {
      System.out.println("load");
      ImageInfo imageInfo = new ImageInfo();
      boolean opened=false;
      try {
        // In web mode the page is read line by line. A line with the next-page marker updates
        // addressURL for the following pass. The first line with a photo address ends the scan,
        // keeping the text up to and including .jpg.
        if (!isLocal) {
          fileURL=null; // a page without a photo must not show the last photo again
          URLConnection urlConnection = addressURL.openConnection();
          urlConnection.setDoInput(true);
          urlConnection.setUseCaches(false);
          DataInputStream dataInputStream= new DataInputStream(urlConnection.getInputStream());
          for (boolean notdone=true; notdone; ) {
            String lineString = dataInputStream.readLine();
            if (lineString==null) {
              break;
            }
            index = lineString.indexOf("weiter</a>");
            if (0<index) {
              index = lineString.indexOf("http://www.fotocommunity.de/pc/pc/channel/2/extra/new/display/",index);
              myAddress = lineString.substring(index,lineString.indexOf('"', index));
              addressURL = new URL(myAddress);
              System.out.println("seed : "+myAddress);
            }
            index = lineString.indexOf("http://img.fotocommunity.com/photos/");
            if (0<index) {
              myAddress = lineString.substring(index,lineString.indexOf(".jpg",index)+4);
              System.out.println("photo: "+myAddress);
              fileURL = new URL(myAddress);
              break;
            }
          }
          dataInputStream.close();
          if (fileURL==null) throw new FileNotFoundException("no photo on the page");
          urlConnection = fileURL.openConnection();
          urlConnection.setDoInput(true);
          urlConnection.setUseCaches(false);
          imageInfo.setInput((java.io.DataInput)(dataInputStream = new DataInputStream(urlConnection.getInputStream())));
        } else {
          imageInfo.setInput(new FileInputStream( "photos/"+myPhotos[index]));
        }
        opened=true;
      } catch (FileNotFoundException ex) { System.out.println(ex); }
        catch (MalformedURLException ex1) { System.out.println(ex1); }
        catch (IOException ex2) { System.out.println(ex2); }
      // A photo that failed to open, or is no image, is skipped after the usual pause.
      if (!opened || !imageInfo.check()) {
        try {
          myThread.sleep( 3000);
        } catch (InterruptedException ie) { System.out.println( ie); }
        index++;
        index %= myPhotos.length;
        continue;
      }
      int width = imageInfo.getWidth();
      int height = imageInfo.getHeight();
      System.out.println("original: "+width+"x"+height);
      Image image=null;
      if (isLocal) {
	      image = myJFrame.getToolkit().getImage("photos/"+myPhotos[index]);
      } else {
	      image = myJFrame.getToolkit().getImage( fileURL);
      }
      MediaTracker mediaTracker = new MediaTracker (myJFrame);
      mediaTracker.addImage( image, 0);
      try {
			  mediaTracker.waitForAll();
		  } catch (InterruptedException m1) { System.out.println(m1); };

      // Fits the photo inside the frame and keeps its aspect ratio, centred. For 1000x1024 the
      // scale is min(1.272, 1.0) = 1.0, giving 1000x1024 at offset 0*FRM_W + 272/2 = 136.
      float scale = Math.min( 1.0f * FRM_W / width, 1.0f * FRM_H / height);
      int scaleW = (int)Math.floor( width * scale);
      int scaleH = (int)Math.floor( height * scale);
      int offset = ((FRM_H-scaleH)/2) * FRM_W + (FRM_W-scaleW)/2;
      System.out.println("scale to: "+scaleW+"x"+scaleH);
      Image scaled = image.getScaledInstance( scaleW, scaleH, Image.SCALE_DEFAULT);
      // Cleared each pass so the borders around a smaller photo stay black.
      for (int i=0; i<pixels.length; i++) pixels[i]=0x000000;
      PixelGrabber pixelGrabber = new PixelGrabber( scaled, 0, 0, scaleW, scaleH, pixels, offset, FRM_W);
      try {
			  pixelGrabber.grabPixels();
		  } catch (InterruptedException m2) { System.out.println( m2); }
      // sum_ starts at 1, so the division never meets zero. Pixels whose channel mean is 1 or
      // less, or 254 or more, are left out, so near-black and near-white areas do not pull the
      // mean.
      long sum_r=0, sum_g=0, sum_b=0, sum_=1;
      for (int i=0; i<pixels.length; i++) {
        float rgbmean = RGBmean(pixels[i]);
        if (1.0f < rgbmean && rgbmean < 254.0f) {
          sum_r += (pixels[i]>>16)&0xff;
          sum_g += (pixels[i]>>8)&0xff;
          sum_b += (pixels[i]>>0)&0xff;
          sum_++;
        }
      }
      mean_r = (int)(sum_r/sum_);
      mean_g = (int)(sum_g/sum_);
      mean_b = (int)(sum_b/sum_);
      System.out.println(""+mean_r+" "+mean_g+" "+mean_b+" of "+sum_+" "+(scaleW*scaleH));

      // Blends IMG_T lamp colours from the previous mean to the new one. The weights step by
      // 0.125, which adds exactly, so the last step is the new mean. With old red 100 and new red
      // 200, step one gives 112 and step eight gives 200.
      weigth = 0.0;
      for (int i=0; i<IMG_T; i++) {
        weigth += 1.0/IMG_T;
        next_r = (int)(mean_r*weigth + mean_r2*(1.0-weigth));
        next_g = (int)(mean_g*weigth + mean_g2*(1.0-weigth));
        next_b = (int)(mean_b*weigth + mean_b2*(1.0-weigth));
        delta_r[i] = next_r;
        delta_g[i] = next_g;
        delta_b[i] = next_b;
		  }
      // Starting point of the next photo's fade.
      mean_r2 = mean_r;
      mean_g2 = mean_g;
      mean_b2 = mean_b;

      while (FRM_W>shuffle.size()) shuffle.putIfAbsent( new Float(random.nextFloat()), new Integer(shuffle.size()));
      Iterator iterator = shuffle.values().iterator();

		  // 8 steps of 159 columns use exactly FRM_W = 1272 columns, so the fade drains the
		  // iterator.
		  jndex=159; // columns revealed per fade step
      for (int i=0; i<IMG_T; i++) {
	      Calibrate.setColor( delta_r[i], delta_g[i], delta_b[i]);
	      for (int j=0; j<jndex; j++) {
	        // k starts at a column index and steps by FRM_W, copying that whole column top to
	        // bottom.
	        for (int k=((Integer)iterator.next()).intValue(); k<FRM_W*FRM_H; k+=FRM_W) {
        	  interl[k] = pixels[k];
      	  }
		    }
		    myBufferedImage.setRGB( 0, 0, FRM_W, FRM_H, interl, 0, FRM_W);
		    myJComponent.repaint();
		    try {
			    myThread.sleep( 5);
        } catch (InterruptedException ex3) { System.out.println( ex3); }
      }
      shuffle.clear();
      try {
          myThread.sleep( 3000);
        } catch (InterruptedException ie) { System.out.println( ie); }
      index++;
      index %= myPhotos.length;
    }
  }
  
  /**
   * Average of the red, green and blue bytes of a packed RGB int, from 0 to about 255.
   */
  static float RGBmean( int rgb) {
    return (((rgb>>16)&0xff)+((rgb>>8)&0xff)+((rgb>>0)&0xff))*0.333333f;
  }
  
 } // Ambience
