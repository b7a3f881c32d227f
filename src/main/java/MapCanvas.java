import gps.tracker.FileIO;
import gps.tracker.FileIOListener;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows a map image scrolled in steps of decal pixels with the arrow keys, with a red mark at
 * posx, posy.
 */
public class MapCanvas extends Canvas implements FileIOListener{
		int decal = 20;
        Image mImage;
        int x = 0;
        int y = 0;
        /**
         * Screen size is read once, when the fields are initialised.
         */
        int width = getWidth();
        int height = getHeight();
        int cx = 0;
        int cy = 4;
        int  xcourant = x;
    	int  ycourant = y;
    	int  cxcourant = cx;
    	int  cycourant = cy;
    	
        byte[] imageData;
        int posx;
        int posy;
        
       String monurl;	
       ViewMap viewmap;
    	   
    	   
        //----------------------------------------------
        public MapCanvas(String monurl, int posx, int posy) {
        			       
        	this.monurl=monurl;
        	this.posx=posx;
        	this.posy=posy;
        	
        	// Image offset that puts the fix in the middle of the screen, e.g. posx 500 on a
        	// 240-pixel screen gives x = -380; posx, posy then hold the fix's place on the screen,
        	// and the arrows move them with the image.
        	x = width/2 - posx;
        	y = height/2 - posy;
        	this.posx = posx + x;
        	this.posy = posy + y;
        	    
  

    		// Read from the store
        	
    	new FileIO(this).read(monurl);
    	 
            
                 
        }
        public void fileRead(int result, byte[] content) {
            imageData = content;
            printResult(result);
    		// createImage throws on the null content of a failed read, or on content that is no
    		// image: that is printed, and no image is kept.
    		try {
    			mImage = Image.createImage(imageData,0, imageData.length);
    		} catch (Exception e) {
    			System.out.println(e);
    			return;
    		}
            repaint(); 
    		
        }
        
//-------------------------------------------------------------------
        public void paint(Graphics g)
        {
        	System.out.println("vvv");
            g.drawImage(mImage, x, y, Graphics.TOP|Graphics.LEFT);
          
            g.setColor(0xFF0000);
            g.fillRect(posx-2, posy+2, 4, 4);
			g.drawString("You are here", posx+4, posy+2, Graphics.TOP|Graphics.LEFT);
           
        }
 //-------------------------------------------------------------------       
     protected void keyPressed(int keyCode) {

    // Negative when the image is wider than the screen: a 600-pixel image on 240 pixels gives
    // -360, the lowest x allowed.
    int wRemaining = (width - mImage.getWidth());
    int wToScroll = (mImage.getWidth() - width);
    int hRemaining = (height - mImage.getHeight());
    int hToScroll = (mImage.getHeight() - height);
    int act =0;
    
    int keyC = getGameAction(keyCode);
  	
  	//sauvegarde de la position
    ycourant = y;
    // The position saved here is restored for any key that is not an arrow.
    cycourant = cy;
    xcourant = x;
    cxcourant = cx;

   
    switch(keyC) {
		case Canvas.UP:
		 if (y != 0){
		 	 y+= decal;
			 posy+= decal;
			}
		 // Clamps at the top edge: a step that would pass 0 sets y to 0 and moves posy by the same
		 // amount.
		 if (y+ decal >0){
			 posy-= y;
			 y=0;
			}
		 if (y==0)
			 //si on est au top
		 act = 0;
			break;
		case Canvas.DOWN:
		 if (y > (height - mImage.getHeight()+decal)){
			 y-= decal;
			 posy -= decal;
			}
		 // Clamps at the bottom edge so y never goes below hRemaining.
		 if ((y -(height - mImage.getHeight()+decal))<decal){
			 
			 posy+= hRemaining -y;
			 y= hRemaining;
			}
		 if (y==hRemaining)
			 //si on est au bas
		 act = 1;
			break;
		case Canvas.LEFT:
		 if (x !=0){
			 x+= decal;
			 posx += decal;
			}
		 if (x+decal >0){
			 posx-=x;
			 x=0;
			}
		 if (x==0)
			 //si on est a gauche
		 act = 2;
			break;
		case Canvas.RIGHT:
		 if (x> (width - mImage.getWidth() + decal)){
			 x-= decal;
			 posx -= decal;
			}
		 // Clamps at the right edge so x never goes below wRemaining.
		 if ((x - (width - mImage.getWidth() + decal))<decal)
		 {
			 
			 posx+=wRemaining - x;
			 x=wRemaining;
		 }
		 if (x==wRemaining)
			 //si on est a la droite
		 act = 3;
			break;
		default: 
			x = xcourant;
			y = ycourant;
			
			break; 
    }  

    repaint();
    }  
   
   
   
//-----------------------------------------------------------------------     
  public void pauseApp()
    {
    }
  public void destroyApp(boolean forever)
    {
    }
  public void fileWritten(int result) {
      printResult(result);
  }
  public void fileAppended(int result) {
  }
  private void printResult(int result) {
      if (result == STATE_OK) {
          System.out.println("OK: Operation done successfully");
      }
      if (result == STATE_PROBLEM) {
          System.out.println("ERROR: A problem occured.");
      }
      if (result == STATE_NOT_READY) {
          System.out.println("ERROR: The class is not ready.");
      }
      if (result == STATE_FILENAME_NULL) {
          System.out.println("ERROR: Filename is null.");
      }
      if (result == FileIO.STATE_CONTENT_NULL) {
          System.out.println("ERROR: Content is null.");
      }
  }
  	
  
}
