/*
 * Extends the jEdit syntax text area with a fixed monospaced font, a tab size of four and an edit
 * popup. It adds Ctrl key bindings for cut, copy and paste, and XML highlighting when the caller
 * asks for it. The popup items and the key bindings share the same three listener objects, and
 * each one forwards to the inherited cut, copy or paste. setText swaps the content while keeping
 * the horizontal scroll and the caret where it can.
 */
package fad.swingXt;

import org.syntax.jedit.DefaultInputHandler;
import org.syntax.jedit.InputHandler;
import org.syntax.jedit.SyntaxDocument;
import org.syntax.jedit.SyntaxStyle;
import org.syntax.jedit.TextAreaPainter;
import org.syntax.jedit.tokenmarker.XMLTokenMarker;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;

public class JEditTextArea extends org.syntax.jedit.JEditTextArea implements ActionListener 
{
    
  public static final String   CUT    = "Cut";
  public static final String   COPY   = "Copy"; 
  public static final String   PASTE  = "Paste";

  /**
   * A single instance of each action serves both its popup item and its key binding.
   */
  private CopyAction  copy  = new CopyAction();
  private CutAction   cut   = new CutAction();
  private PasteAction paste = new PasteAction();
  
  protected Font textFont;

  public JEditTextArea(
     boolean editable,
     String  syntax)
  {
    this.textFont  = new Font("Monospaced", Font.PLAIN, 10);

    setFont(textFont);
    
    setEditable(editable);
    setPreferredSize(new Dimension(300, 200));

    SyntaxDocument doc = new SyntaxDocument();
    // The tab width is passed as the document property "tabSize", set before the document is
    // attached.
    doc.putProperty("tabSize", new Integer(4));
    setDocument(doc);
    
    
    popup = new JPopupMenu ("Edit Menu"); 
    popup.add (new JMenuItem (CUT)) .addActionListener(cut); 
    popup.add (new JMenuItem (COPY)).addActionListener(copy); 
    popup.add (new JMenuItem (PASTE)) .addActionListener(paste); 

    
    // Only the exact string "XML" selects a token marker. Any other value leaves plain text, and a
    // null syntax throws here.
    if(syntax.equals("XML"))
    {
      setTokenMarker(new XMLTokenMarker());
    }
    
    TextAreaPainter painter = getPainter();
    SyntaxStyle[] styles = painter.getStyles();
    // Selected entries of the painter's style table are replaced with new colours and flags. The
    // array is then passed back through setStyles so the painter uses the changed table.
    styles[6] = 
        new SyntaxStyle(new Color(0x006699), false, true);
    styles[7] =  
        new SyntaxStyle(new Color(0x009966), false, true);
    styles[8] =      
        new SyntaxStyle(new Color(0x0099FF), false, true);
    styles[3] =    
        new SyntaxStyle(new Color(0xFF00CC), false, false);
    styles[4] =    
        new SyntaxStyle(new Color(0xCC00CC), false, false);
    
    painter.setStyles(styles);
    painter.setEOLMarkersPainted(true);
    painter.setBracketHighlightEnabled(true);
    

    // Key bindings for copy, paste and cut
    InputHandler inputHandler = new DefaultInputHandler();
    inputHandler.addDefaultKeyBindings();
    // These bindings are added after the defaults, so the Ctrl shortcuts point at this class's
    // actions.
    inputHandler.addKeyBinding("C+c", copy);
    inputHandler.addKeyBinding("C+v", paste);
    inputHandler.addKeyBinding("C+x", cut);
    setInputHandler(inputHandler);


  }

  public void setText(String text) {
    // The scroll offset and caret are saved before the content is replaced. The caret is then
    // clamped to the new length, so a caret at 120 with a 50-character new text ends up at 50.
    int offset = getHorizontalOffset();
    int caretPos = getCaretPosition();
    super.setText(text);
    setHorizontalOffset(offset);
    setCaretPosition(Math.min(caretPos, getDocumentLength()));
  }  
  
  /**
   * Dispatches on the command text. Any command other than Cut, Copy or Paste is ignored.
   */
  public void actionPerformed(ActionEvent event) 
  { 
    String command = event.getActionCommand(); 
    
    if (command.equals(JEditTextArea.CUT)) cut();
    else if (command.equals(JEditTextArea.COPY)) copy();
    else if (command.equals(JEditTextArea.PASTE)) paste();
  } 
  
  private class CopyAction implements ActionListener
  {
    public void actionPerformed(ActionEvent event)
    {
      copy();
    }
  }


  private class PasteAction implements ActionListener
  {
    public void actionPerformed(ActionEvent event)
    {
      paste();
    }
  }

  private class CutAction implements ActionListener
  {
    public void actionPerformed(ActionEvent event)
    {
      cut();
    }
  }

}
