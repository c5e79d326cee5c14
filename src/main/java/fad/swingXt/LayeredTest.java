/*
 * Manual demo of an overlay dialog shown over a frame whose root pane has blur enabled. main first
 * initialises the Swing and Chrome layers. It then builds a small frame on the event thread and
 * opens the overlay that init builds: a scroll pane holding a white MigLayout panel filled with
 * labels.
 */
package fad.swingXt;

import java.awt.Color;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import net.miginfocom.swing.MigLayout;

public class LayeredTest extends JPanel {



    public static Swing_overlay_dialog init(Swing_frame frame, JLayeredPane layered_pane) {
        JPanel panel = new Swing_panel();

        // "wrap" puts each added component on its own row, so the labels stack downward and
        // overflow the 400-pixel scroll pane vertically.
        panel.setLayout(new MigLayout("wrap"));
        panel.setBackground(Color.white);

        panel.add(new Swing_label("HallO Welt"));

        panel.add(new Swing_label("HallO Welt"));
        panel.add(new Swing_label("HallO Welt"));
        panel.add(new Swing_label("HallO Welt"));
        panel.add(new Swing_label("HallO Welt"));
        panel.add(new Swing_label("HallO Welt"));
        panel.add(new Swing_label("HallO Welt"));
        panel.add(new Swing_label("HallO Welt"));
        panel.add(new Swing_label("HallO Welt"));
        panel.add(new Swing_label("HallO Welt"));
        panel.add(new Swing_label("HallO Welt"));
        panel.add(new Swing_label("HallO Welt"));
        panel.add(new Swing_label("HallO Welt"));
        panel.add(new Swing_label("HallO Welt"));
        panel.add(new Swing_label("HallO Welt"));
        panel.add(new Swing_label("HallO Welt"));
        panel.add(new Swing_label("HallO Welt"));
        panel.add(new Swing_label("HallO Welt"));
        panel.add(new Swing_label("HallO Welt"));
        panel.add(new Swing_label("HallO Welt"));
        panel.add(new Swing_label("HallO Welt"));
        panel.add(new Swing_label("HallO Welt"));
        panel.add(new Swing_label("HallO Welt"));
        panel.add(new Swing_label("HallO Welt"));

        // The HTML label is broken into two lines at the <br>.
        panel.add(new Swing_label("<html><p>HallO Welt dddjjd djdjddj jdjdjdj jdjjdjd jdjdjd<br>dhdhdh hdhddhhd dhdh</p></html>"));

        JScrollPane pane = new JScrollPane(panel);

        pane.setBounds(50, 50, 400, 400);

        Swing_overlay_dialog back_dialog = new Swing_overlay_dialog(frame);



        back_dialog.add(pane);

        return back_dialog;
    }

    public static void main(String[] args) {
        Swing.swing_initialize();
        // Both initialisers run on the calling thread, before any component is built on the event
        // thread.
        Swing_chrome_view.initialize_chrome();

        Swing.invoke_later(() -> {
            Swing_frame frame = new Swing_frame("Test - Very lulz");

            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

            frame.setLocation(100, 100);
            frame.setSize(400, 400);

            // The blur call below casts the frame's root pane to Swing_root_pane, so that cast
            // must hold for the demo to run.
            JPanel p = new Swing_panel();
            p.add(new JLabel("hallo welt"));
            ((Swing_root_pane) frame.getRootPane()).blur_enabled(true);
            frame.getRootPane().setContentPane(p);

            Swing_overlay_dialog overlay = init(frame, frame.getRootPane().getLayeredPane());

            // The frame is shown before the overlay, so the overlay opens over an owner that is
            // already displayed.
            frame.setVisible(true);

            overlay.setVisible(true);

        });

    }
}
