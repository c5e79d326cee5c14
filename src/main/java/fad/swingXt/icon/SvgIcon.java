/*
 * Rasterizes an SVG once, at construction, with Batik's ImageTranscoder, then paints the cached
 * ARGB image on each paintIcon call. Each constructor wraps its source (URI string, Reader or DOM
 * Document) in a TranscoderInput and calls generateBufferedImage. There the inner transcoder
 * captures the rendered image instead of writing it out, and the icon's width and height are taken
 * from that image. A width or height of 0 keeps the SVG's own size. Transcoding failures reach the
 * caller as TranscoderException from the constructor.
 */
package fad.swingXt.icon;

import fad.util.Assert;
import fad.util.Resources;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.geom.Dimension2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.net.URI;

import javax.swing.Icon;

import org.apache.batik.bridge.UserAgentAdapter;
import org.apache.batik.transcoder.TranscoderException;
import org.apache.batik.transcoder.TranscoderInput;
import org.apache.batik.transcoder.TranscoderOutput;
import org.apache.batik.transcoder.image.ImageTranscoder;
import org.w3c.dom.Document;

public class SvgIcon extends UserAgentAdapter implements Icon
{
	/**
	 * Set in generateBufferedImage from the transcoder's result; paintIcon draws it unscaled.
	 */
	protected BufferedImage	bufferedImage	= null;
	protected int			width;
	protected int			height;

	public SvgIcon(URI svgImg) throws TranscoderException
	{
		this(svgImg, 0, 0);
	}

	public SvgIcon(Reader svgImg) throws TranscoderException
	{
		this(svgImg, 0, 0);
	}

	public SvgIcon(URI svgImg, int width, int height) throws TranscoderException
	{
		generateBufferedImage(new TranscoderInput(svgImg.toASCIIString()), width, height);
	}

	public SvgIcon(Reader svgImg, int width, int height) throws TranscoderException
	{
		generateBufferedImage(new TranscoderInput(svgImg), width, height);
	}

	public SvgIcon(Document svgImg) throws TranscoderException
	{
		this(svgImg, 0, 0);
	}

	public SvgIcon(Document svgImg, int width, int height) throws TranscoderException
	{
		generateBufferedImage(new TranscoderInput(svgImg), width, height);
	}

	protected void generateBufferedImage(TranscoderInput input, int width, int height) throws TranscoderException
	{
		BufferedImageTranscoder transcoder = new BufferedImageTranscoder();

		// Scale only when both dimensions are given; otherwise the SVG's own size is used.
		if (width != 0 && height != 0)
			transcoder.setDimensions(width, height);

		// The output is null because writeImage keeps the image in a field instead of writing to
		// an output.
		transcoder.transcode(input, null);
		bufferedImage = transcoder.getBufferedImage();
		this.width = bufferedImage.getWidth();
		this.height = bufferedImage.getHeight();
	}

	public int getIconWidth()
	{
		return width;
	}

	public int getIconHeight()
	{
		return height;
	}

	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		g.drawImage(bufferedImage, x, y, null);
	}

	/**
	 * Reports the rendered icon size as the viewport size to the user agent.
	 */
	public Dimension2D getViewportSize()
	{
		return new Dimension(width, height);
	}

	/**
	 * Non-static inner class; its own bufferedImage field is separate from the outer one and hides
	 * it.
	 */
	protected class BufferedImageTranscoder extends ImageTranscoder
	{
		protected BufferedImage	bufferedImage	= null;

		public BufferedImage createImage(int width, int height)
		{
			// ARGB keeps the SVG's transparent areas transparent when the icon is painted.
			return new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		}

		public void writeImage(BufferedImage image, TranscoderOutput out) throws TranscoderException
		{
			bufferedImage = image;
		}

		public BufferedImage getBufferedImage()
		{
			return bufferedImage;
		}

		public void setDimensions(int width, int height)
		{
			try
			{
				// If loading this resource throws IOException, none of the three hints below is
				// set, so the image keeps the SVG's own size.
				File stylesheet = Resources.getResourceAsFile(SvgIcon.class, "svg.css");
				this.hints.put(ImageTranscoder.KEY_USER_STYLESHEET_URI, stylesheet.toURI().toString());
				this.hints.put(ImageTranscoder.KEY_WIDTH, new Float(width));
				this.hints.put(ImageTranscoder.KEY_HEIGHT, new Float(height));
			}
			catch (IOException e)
			{
				Assert.debug(e);
			}
		}

	}
}
