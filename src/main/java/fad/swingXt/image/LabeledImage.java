/*
 * Copies an image into an ARGB buffer and stamps a text label on a pill-shaped badge over it. The
 * shorter overloads fill in zero offsets, which centre the label, and then default colours. The
 * full overload measures the text in a bold 11-point font, places it, and draws the source image,
 * then the badge, then the text.
 */
package fad.swingXt.image;

import fusion.lang.Objects;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

public class LabeledImage
{
	
	private static final int GAP_X = 5;
	private static final int GAP_Y = 3;
	private static final Font BADGE_FONT = new Font("Helvetica",Font.BOLD,11);

	private LabeledImage(){}
	
	public static Image create(Image sourceImage, String annotationText)
	{
		return create(sourceImage,annotationText,0,0);
	}
	
	public static Image create(Image sourceImage, String annotationText, int offX, int offY)
	{
		return create(sourceImage,annotationText,Color.WHITE,new Color(0x8899BC),offX,offY);
	}
	
	public static Image create(Image sourceImage, String annotationText, 
			Color textColor, Color bkgdColor, int offX, int offY)
	{
		// getWidth(null) returns -1 while the size is still unknown; the check below then returns
		// the source unchanged.
		int width = sourceImage.getWidth(null);
		int height = sourceImage.getHeight(null);
		
		
		// safety check
		if(width < 1 || height < 1) return sourceImage;

		// Create and configure a graphics object on the image
	    BufferedImage img = new BufferedImage(width,height,BufferedImage.TYPE_INT_ARGB);
	    Graphics2D graphics  = Objects.cast(img.getGraphics());
	    graphics.setFont(BADGE_FONT);
	    FontMetrics fm = graphics.getFontMetrics();
	    Rectangle2D strBounds = fm.getStringBounds(annotationText,graphics);
	    // establish label's location
	    int x = GAP_X;
	    // An offset of 0 centres the label on that axis, a negative one anchors it to the far
	    // edge, and a positive one starts from the gap; the offset is then added. With width 100
	    // and text width 30: offX 0 gives x = 35; offX -2 gives 100 - 30 - 10 = 60, then 58.
	    int y = GAP_Y;
	    
	    // Take anchor location into account
	    if(offX == 0)
	    	x = (width/2) - ((int)strBounds.getWidth()/2);
	    else if(offX < 0)
	    	x = (width - (int)strBounds.getWidth()) - GAP_X*2;
	    
	    if(offY == 0)
	    	y = (height/2) - ((int)strBounds.getHeight()/2);
	    else if(offY < 0)
	    	y = (height - (int)strBounds.getHeight()) - GAP_Y*2;
	    
	    // Add movable position
	    x += offX;
	    y += offY;
	    
	    graphics.drawImage(sourceImage,0,0,null);
	    
	    graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);
	    graphics.setColor(bkgdColor);
	    int sx = x-GAP_X;
	    int sy = y-GAP_Y;
	    int sh = (int)strBounds.getHeight() + (GAP_Y * 2);
	    int sw = (int)strBounds.getWidth() + (GAP_X * 2);
	    // The badge extends GAP_X and GAP_Y beyond the text on each side, and an arc equal to its
	    // height rounds the ends fully.
	    graphics.fillRoundRect(sx,sy,sw,sh,sh,sh);
	    graphics.setColor(textColor);
	    // drawString takes a baseline, so the ascent is added to the label's top y.
	    graphics.drawString(annotationText,x,y+fm.getAscent());
	    graphics.dispose();
	    
	    // Return the final image
		return img;
	}
	
}
