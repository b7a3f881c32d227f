/*
 * Draws a grid menu on a canvas: items fill nbCol columns row by row, arrow keys move a
 * highlighted cell with wraparound, and FIRE passes the index line*nbCol+col to the MenuListener.
 * An optional title and an optional itemsFull line, the long text of the highlighted item, sit
 * above the grid, and decalY shifts the grid down for each. setNbCol fixes the layout and resets
 * the highlight, so the constructor runs it before any paint or key.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class Menu extends Canvas
{
final Font PLAIN = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
final Font BOLD = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

final int LINE_HEIGHT = 15;

String [] items, itemsFull;
boolean bold;
String title;
MenuListener listener;

int nbCol;
int nbLines;
int currentLine, currentCol;

int decalY;


public Menu(String [] items, String [] itemsFull, boolean bold, String title, MenuListener listener)
{
	this.items = items;
	this.itemsFull = itemsFull;
	this.bold = bold;
	this.title = title;
	this.listener = listener;
	
	setNbCol(0);
	
	decalY = 5;
	if (itemsFull != null)
		decalY += LINE_HEIGHT+5;	// 5 is more or less the space between lines
	if (title != null)
		decalY += LINE_HEIGHT+5;
}

public Menu(String [] items, String [] itemsFull, MenuListener listener)
{
	this(items, itemsFull, false, null, listener);
}

public void setNbCol(int nb)
{
	if (nb < 1) nb = getPreferredNumberOfColumns();
	
	nbCol = nb;
	nbLines = (int)Math.ceil(((double)items.length)/nbCol);
	currentLine = (nbLines-1)/2;
	currentCol = (nbCol-1)/2;
	
	repaint();
}

public int getMaxNumberOfColumns()
{
	int n = 0;
	
	for (int i=0;i < items.length;i++) {
		if (!bold && PLAIN.stringWidth(items[i]) > n)
			n = PLAIN.stringWidth(items[i]);
		if (bold && BOLD.stringWidth(items[i]) > n)
			n = BOLD.stringWidth(items[i]);
	}
	
	// Widest item plus 2 pixels per column: a 240-pixel screen and a 58-pixel widest item fit 4;
	// an item wider than the screen gives 0.
	n = getWidth()/(n+2);
	
	return n;
}

public int getPreferredNumberOfColumns()
{
	int n;
	
	// Fixed counts up to 24 items, then the square root, e.g. 30 items give 5 columns, capped by
	// what fits across.
	if (items.length <= 3)
		n = 1;
	else if (items.length <= 6)
		n = 2;
	else if (items.length <= 13)
		n = 3;
	else if (items.length <= 24)
		n = 4;
	else			
		n = (int)Math.sqrt(items.length);
		
	int max = getMaxNumberOfColumns();
	// At least one column, even when an item is wider than the screen.
	return (n < max) ? n : Math.max(max, 1);
}

public boolean fitsOnScreen()
{
	return nbCol <= getMaxNumberOfColumns() &&
		   decalY + nbLines*LINE_HEIGHT < getHeight();
}

public void paint(Graphics g)
{
	g.setColor(0xFFFFFF);
	int w = getWidth();
	g.fillRect(0, 0, w, getHeight());
	g.setColor(0x0);
	g.setFont(BOLD);
	
	if (title != null)
		g.drawString(title, w/2, 5, Graphics.TOP|Graphics.HCENTER);
	
	if (itemsFull != null) {
		if (title == null)
			g.drawString(itemsFull[currentLine*nbCol + currentCol], w/2, 5, 	Graphics.TOP|Graphics.HCENTER);
		else
			g.drawString(itemsFull[currentLine*nbCol + currentCol], w/2, 20+5, 	Graphics.TOP|Graphics.HCENTER);
	}
	
	int index = 0;
	for (int i=0;i < nbLines;i++)
		for (int j=0;j < nbCol;j++)
			if (index < items.length) {
				if (currentLine == i && currentCol == j) {
					g.setFont(bold ? BOLD : PLAIN);
					g.setColor(0xFF0000);
				} else {
					g.setFont(PLAIN);
					g.setColor(0x0);
				}
				
				// Centres each item in its column: with w 240 and 3 columns, column 1 is drawn at
				// x 120.
				g.drawString(items[index], (int)((0.5+j)*w/nbCol), decalY+i*LINE_HEIGHT, Graphics.TOP|Graphics.HCENTER);
				
				index++;
			}
}

protected void keyPressed(int keyCode)
{
	int action = getGameAction(keyCode);
	
	if (action == Canvas.UP)
		do
			currentLine = (currentLine-1+nbLines)%nbLines;
		while (currentLine*nbCol + currentCol >= items.length);
	
	if (action == Canvas.DOWN)
		do
			currentLine = (currentLine+1)%nbLines;
		while (currentLine*nbCol + currentCol >= items.length);
	
	if (action == Canvas.LEFT)
		do
			currentCol = (currentCol-1+nbCol)%nbCol;
		while (currentLine*nbCol + currentCol >= items.length);
	
	if (action == Canvas.RIGHT)
		do
			currentCol = (currentCol+1)%nbCol;
		while (currentLine*nbCol + currentCol >= items.length);
	
	if (action == Canvas.FIRE)
		listener.menuItemChoosen(currentLine*nbCol + currentCol);
	
	repaint();
}

}
