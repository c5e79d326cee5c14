package fad.swingXt;

/**
 * The pane shown over a window (or in a view) while it is busy: a page with a spinning wheel and
 * "Bitte warten ...".
 */
public class Swing_wait_panel extends Swing_chrome_view {

	private static final long serialVersionUID = 1L;

	static final String WAIT_PAGE = "<html><head><style>"
			+ "body{margin:0;background:rgba(255,255,255,0.6);font-family:sans-serif;color:#555;}"
			+ ".w{position:absolute;top:50%;left:50%;transform:translate(-50%,-50%);text-align:center;}"
			+ ".s{width:32px;height:32px;margin:0 auto 8px;border:4px solid #ccc;border-top-color:#555;"
			+ "border-radius:50%;animation:r 1s linear infinite;}"
			+ "@keyframes r{to{transform:rotate(360deg);}}"
			+ "</style></head><body><div class=\"w\"><div class=\"s\"></div>Bitte warten ...</div></body></html>";

	private final Swing_frame frame;

	/** The wait pane of the frame (null for one that stands in a view), named by the id. */
	public Swing_wait_panel(Swing_frame frame, String id) {
		super(Mode.LIGHT, true, id);
		this.frame = frame;
		setName(id);
		setOpaque(false);
		load_text(WAIT_PAGE);
	}

	public Swing_frame frame() {
		return frame;
	}
}
