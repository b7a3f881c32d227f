/*
 * Flashes the display backlight from its own thread every flashDelay seconds, or idles in 3-second
 * sleeps when flashDelay is not positive; the constructor starts it, and stop() sets the volatile
 * flag the loop tests.
 */
import javax.microedition.lcdui.Display;

public class FlashbackLight implements Runnable 
{

Display display;
volatile boolean stop;
Thread runner;
int flashDelay = 10; 

public FlashbackLight(Display display) 
{ 
  this.display = display;
  start();
}

public void stop() 
{
  stop = true;
}
public void start() 
{
  // Raising the flag and joining first ends any earlier thread, after its current sleep, so only
  // one thread flashes.
  stop = true;
  try {
  if (runner != null)
  {
    runner.join();
  }
 }
 catch (InterruptedException ex) 
 {
 }
stop = false;
runner = new Thread(this);
runner.start();
}
public void run() 
{
while ( !stop ) 
{
 if (flashDelay > 0)
 {
   
   display.flashBacklight(1);
   try
   {       
      Thread.sleep(flashDelay*1000);
   }
   catch (InterruptedException ex)
   {
   }
   
 }
 else
 {
   try
   {            
     Thread.sleep(3*1000);
   }
   catch (InterruptedException ex)
   {
   }
  }	
}//while ( !stop ) 
System.out.println("FlashbackLight.run: finished execution");
}
}
