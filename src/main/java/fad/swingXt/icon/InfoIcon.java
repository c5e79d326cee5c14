/*
 * Info icon built on PainterIcon, supplying a ShapePaintDelegate with anti-aliasing switched on as
 * its painter; main shows a 15x15 instance on a button in a 400x400 frame as a visual check.
 */
package fad.swingXt.icon;

import fad.swingXt.Swing_frame;
import fad.swingXt.decorator.Paint_delegate_base;
import fad.swingXt.decorator.PainterIcon;
import fad.swingXt.decorator.ShapePaintDelegate;

import java.awt.Dimension;

import javax.swing.JButton;

@SuppressWarnings("serial")
public class InfoIcon extends PainterIcon
{
	public InfoIcon(Dimension size)
	{
		super(size);
	}

	@Override
	public Paint_delegate_base getPainter()
	{
		// A new delegate is built on each call rather than cached.
		ShapePaintDelegate ret = new ShapePaintDelegate<>();
		ret.setAntiAliasing(Paint_delegate_base.AntiAliasing.ON);
		return ret;
	}

	public static void main(String[] args)
	{
		Swing_frame frm = new Swing_frame();
		JButton cmp = new JButton(new InfoIcon(new Dimension(15, 15)));
		frm.addComponent(cmp);
		
		ShapePaintDelegate pen = new ShapePaintDelegate<>();
		pen.setAntiAliasing(Paint_delegate_base.AntiAliasing.ON);
		
		frm.setSize(400, 400);
		frm.setVisible(true);
	}
}
