/*
 * Shows a panel decorated by two paint delegates, a text painter and a semi-transparent image
 * painter, each registered on the panel under a numeric key. Main builds the frame and shows it
 * directly.
 */
package fad.swingXt.decorator.test;

import fad.swingXt.Swing_frame;
import fad.swingXt.Swing_panel;
import fad.swingXt.decorator.ImagePaintDelegate;
import fad.swingXt.decorator.Paint_delegate_base;
import fad.swingXt.decorator.TextPaintDelegate;
import fad.util.SystemUtil;

import java.awt.AlphaComposite;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;

public class PainterTest {
    public static void main(String[] args) {

        Swing_panel swing_panel = new Swing_panel();
        JLabel label = new JLabel("test");
        swing_panel.add(label);


        Swing_frame frame = new Swing_frame();

        BufferedImage carImage = SystemUtil.toBufferedImage(SystemUtil.createImage(PainterTest.class, "images/pics/car.png"));
        Paint_delegate_base textPainter = new TextPaintDelegate<>("Text Text");
        textPainter.setValign(3);
        swing_panel.setPainter(50, textPainter);//chain at index 50
        // half-transparent image painter
        AlphaComposite alpha = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.3f);
        ImagePaintDelegate imagePainter = new ImagePaintDelegate<>(carImage);
        // The composite uses SRC_OVER with an extra alpha of 0.3, which scales the image's alpha
        // to 30 percent before it is blended over what is already painted.
        imagePainter.setComposite(alpha);
        swing_panel.setPainter(60, imagePainter);

        frame.addComponent(swing_panel);
        frame.setSize(640, 480);
        frame.setVisible(true);
    }
}
