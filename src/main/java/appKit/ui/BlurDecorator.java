/*
 * Redirects a view's painting into an offscreen image sized to that view, then copies the image
 * onto the original context. prepare must come before update, because update disposes the image
 * context and draws into the target context that prepare stored.
 */
package appKit.ui;

import appKit.GraphicsContext;
import appKit.image.Image;

public class BlurDecorator {


	private Image image;

	private GraphicsContext imageGraphicsContext;

	private GraphicsContext currentGraphicsContext;

	public BlurDecorator() {
		this(20);
	}

	private BlurDecorator(int blurRadius) {
	}


	public GraphicsContext prepare(View requestingView, GraphicsContext graphicsContext) {

		this.currentGraphicsContext = graphicsContext;

		int width = requestingView.getWidth();
		int height = requestingView.getHeight();

		// The image is reused across calls and only recreated when the view's size changes.
		if (image == null || image.getWidth() != width || image.getHeight() != height) {
			image = graphicsContext.createCompatibleImage(width, height);
		}

		imageGraphicsContext = image.createGraphicsContext();
		// This limits drawing on the image to the region the caller's context would paint.
		imageGraphicsContext.setClip(graphicsContext.getClip());

		return imageGraphicsContext;
	}

	public void update() {
		imageGraphicsContext.dispose();

		currentGraphicsContext.drawImage(image, 0, 0);
	}



}
