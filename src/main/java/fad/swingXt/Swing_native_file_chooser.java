/*
 * Embeds a file picker as a one-row panel, a button plus a disabled path field, and on click shows
 * the platform's AWT FileDialog instead of a Swing chooser UI. The selection lives in its own
 * current_file and current_files fields, which replace the superclass selection, so
 * getSelectedFile returns what the native dialog produced. show_dialog builds the dialog from the
 * parent's window, the start directory and the wildcards of adapter filters, stores the result,
 * then fires an approve or cancel action event. An action listener installed in init copies the
 * chosen path into the text field. Binding support binds in addNotify and unbinds in removeNotify.
 */
package fad.swingXt;

import fad.swingXt.binding.Binding;
import fad.swingXt.binding.BindingContext;
import fad.swingXt.binding.BindingSupport;
import fad.swingXt.binding.DefaultBindingSupport;
import fad.util.StringUtil;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Window;
import java.io.File;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JFileChooser;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;
import javax.swing.filechooser.FileView;
import javax.swing.plaf.FileChooserUI;

import net.miginfocom.swing.MigLayout;

public class Swing_native_file_chooser extends JFileChooser 
    implements BindingSupport 
{         
    public Swing_native_file_chooser() 
    {
        super();
        
        // No start directory, so the initial selection is null.
        init(null);
    }
    
    public Swing_native_file_chooser(String currentDirectoryPath) 
    {
        super(currentDirectoryPath);
        
        // The path string becomes the initial selected file as well as the superclass directory.
        init(new File(currentDirectoryPath));
    }

    public Swing_native_file_chooser(File currentDirectory) 
    {
        super(currentDirectory);      
        
        init(currentDirectory);
    }

    public Swing_native_file_chooser(FileSystemView fsv) 
    {        
        super(fsv);
        
        // The file system view's default directory becomes the initial selection.
        init(fsv.getDefaultDirectory());
    }

    public Swing_native_file_chooser(File currentDirectory, FileSystemView fsv) 
    {
        super(currentDirectory, fsv);
        
        init(currentDirectory);
    }

    public Swing_native_file_chooser(String currentDirectoryPath, FileSystemView fsv) 
    {
        super(currentDirectoryPath, fsv);
        
        init(new File(currentDirectoryPath));
    }    
    
    /* controls */
    private final Swing_textfield  path_to_file = new Swing_textfield();
    private final Swing_button     choose_file_button = new Swing_button("Datei auswählen");
        
    ///////////////////////////////////////////////////////////////////////////////////
    
    //////////////////////////////////////////////////////////////////
    //// Overrides/Implements MEMENTO 
    ////////////////////////////////////////////////////////////////// 
    private Memento memento;
    
    public Memento getMemento() {
        return memento;
    }
    
    /**
     * Precondition: memento is non-null, since getString is called on it unconditionally; a
     * missing "path" entry leaves the current directory as it was.
     */
    public void setMemento(Memento memento) {
        this.memento = memento;
        
        String path = memento.getString("path");
        
        /* set the starting path/file */
        if(null != path) setCurrentDirectory(new File(path));
    }
	 //////////////////////////////////////////////////////////////////   
    
    ///////////////////////////////////////////////////////////////////////////////////
    @Override
    public File[] getSelectedFiles() 
    {
        // Null until a native dialog returns a file or setSelectedFiles is called.
        return current_files;
    }
    
    @Override
    public File getSelectedFile()
    {
        return current_file;
    }
    
    @Override
    public void updateUI() 
    {
        // Installs a UI whose methods return null or do nothing, so the superclass draws no
        // chooser components; the panel shows only what init adds.
        setUI(new FileChooserUI() {
            @Override public FileFilter getAcceptAllFileFilter(JFileChooser fc) {return null;}
            @Override public FileView   getFileView(JFileChooser fc) {return null;}
            @Override public String     getApproveButtonText(JFileChooser fc) {return null;}            
            @Override public String     getDialogTitle(JFileChooser fc) {return null;}
            @Override public void       rescanCurrentDirectory(JFileChooser fc) {}
            @Override public void       ensureFileIsVisible(JFileChooser fc, File f) {}
        });
    }
    
    private int preferred_height() 
    {
        Insets marginInsets = choose_file_button.getMargin();
        Insets insets = choose_file_button.getInsets();
        
        /* button height plus its margin and insets */
        return choose_file_button.getMinimumSize().height + 
                marginInsets.top + 
                marginInsets.bottom + 
                insets.top + 
                insets.bottom;
    }
    
    @Override
    public boolean isTraversable(File f) 
    {
        // Traversable as decided by the file view or the file system view.
        return super.isTraversable(f);
    }
    
    /**
     * Stored directly, so no selected-files property change is fired here.
     */
    @Override
    public void setSelectedFiles(File[] selectedFiles) 
    {
        current_files = selectedFiles;
    }
    
    @Override
    public void setSelectedFile(File selectedFile) 
    {
        // Stored directly, with no selected-file property change event.
        current_file = selectedFile;
    }        
    
    ///////////////////////////////////////////////////////////////////////////////////
    
    private       File current_file;
    private       File[] current_files;
            
    private final MigLayout main_layout = new MigLayout("","","");
    
    @Override
    public void doLayout() 
    {        
        super.doLayout();
    }    
    
    @Override
    public int showSaveDialog(Component parent) throws HeadlessException
    {
        return show_dialog(parent,FileDialog.SAVE);
        
    }
    
    private int show_dialog(Component parent, int mode)
    {
        // Only one file is ever collected from the FileDialog, so multi-selection is refused up
        // front.
        if(isMultiSelectionEnabled()) throw new UnsupportedOperationException () ;
        
        /* get parent window */
        final var wnd = (parent != null) ? Swing.window_ancestor(parent) : null;                
                
        /* create load/save dialog */
        FileDialog dlg = ((wnd instanceof Frame) ?
            new FileDialog((Frame) wnd, "", mode) :
            new FileDialog((wnd instanceof Dialog) ? (Dialog) wnd : null, "", mode));
            
        /* set the start directory */
        dlg.setDirectory((getCurrentDirectory() != null ? getCurrentDirectory() : new File(".")).getAbsolutePath());

        /* wrap extensions */
        final var suffixes = new ArrayList<String>();
        // Only filters of type Swing_file_chooser.FileFilterAdapter contribute wildcards; any
        // other filter is ignored.
        for(final var ff : getChoosableFileFilters()) {
            if(ff instanceof Swing_file_chooser.FileFilterAdapter) {
                suffixes.add(((Swing_file_chooser.FileFilterAdapter)ff).getWildcard());
            }
        }

        // The wildcards are joined with ";" and preset as the file name, so two adapters with
        // wildcards A and B give "A;B".
        dlg.setFile(StringUtil.implode(suffixes, ";"));

        dlg.setModal(true);
        // Modal, so this call blocks until the user confirms or cancels.
        dlg.setVisible(true);

        //fix parent focus
        request_focus(wnd);

        // A cancelled dialog reports a null file name, which leaves current_file and current_files
        // null.
        this.current_file = file(dlg);
        if (this.current_file != null) {
            this.current_files = (new File[] { file(dlg) });
        } else {
            this.current_files = null;
        }

        if (this.current_files != null && this.current_files.length > 0) {
            this.current_file = this.current_files[0];
        }

        /* cancelled? */
        final var ret = ((this.current_file != null) ?
            JFileChooser.APPROVE_OPTION :
            JFileChooser.CANCEL_OPTION);

        // The approve event runs the listener from init, which writes the absolute path into the
        // text field.
        switch(ret) {
            case JFileChooser.APPROVE_OPTION:
                fireActionPerformed(JFileChooser.APPROVE_SELECTION);
                break;
            case JFileChooser.CANCEL_OPTION:
                fireActionPerformed(JFileChooser.CANCEL_SELECTION);
                break;
        }

        return ret;
    }
  
    
    /**
     * Joins the dialog's directory string and the file name by plain concatenation; a null name
     * means no choice was made.
     */
    private File file(FileDialog fd) 
    {
        String file = fd.getFile();
        
        if (file == null) {
            return null;
        }
        
        return new File(fd.getDirectory() + file);
    }
    
    @Override
    public int showOpenDialog(Component parent) throws HeadlessException 
    {
        return show_dialog(parent,FileDialog.LOAD);
    }
    
    /**
     * A null window, from a null parent, is skipped.
     */
    private void request_focus(Window wnd) 
    {
        if (wnd == null) {
            return;
        }
        
        wnd.requestFocus();
    }
    
    /**
     * Mode changes are ignored; only the LOAD or SAVE mode passed to show_dialog shapes the
     * dialog.
     */
    @Override    
    public void setFileSelectionMode(int mode) {        
    }
    
    @Override
    public Insets getInsets() 
    {
        // Zero insets let the row sit flush inside surrounding layouts.
        return new Insets(0, 0, 0, 0);
    }
    
    @Override
    public float getAlignmentX() 
    {
        // An x alignment of 0 places the component at the left edge in a vertical BoxLayout.
        return 0;
    }
    
    /**
     * Called from every constructor after the superclass has been set up; f becomes the initial
     * selection, which may be null.
     */
    private void init(File f)
    {        
        /* init default layout to be embedded in other contents */
        setLayout (new MigLayout(""));
        
        addActionListener(e->{
            /* show the path of the selected file */
            var file = getSelectedFile();
            
            if(file == null) return;
            
            path_to_file.setText(file.getAbsolutePath());
        });
        
        // Clears any components the superclass added, so the panel holds only the button and path
        // field.
        removeAll();
        
        setBorder(null);        
        setSelectedFile(f);
        
        // Display only: the path is set by the action listener, not typed.
        path_to_file.setEnabled(false);
        
        // The button keeps its preferred size in the first cell; the path field fills the
        // remaining width in the second cell.
        add(choose_file_button, " cell 0 0, width pref!, height pref!, growx 0, wmin pref, gap related");
        add(path_to_file, "cell 1 0, height pref!, width 100%");
        
        /* on click on the button, open the file-load-dialog */
        choose_file_button.addActionListener ( e -> showOpenDialog(this) );
    }
    
    private final Swing_textfield PHANTOM = new Swing_textfield(5);     
    
    ///////////////////////////////////////////////////////////////////////////////
    // binding                                                                       
    ///////////////////////////////////////////////////////////////////////////////        
    @Override
    public void unbind() 
    {
        getBindingSupport().unbind();
    }
    
    private DefaultBindingSupport bs = new DefaultBindingSupport(this);
    
    private DefaultBindingSupport getBindingSupport() 
    {
        return bs;
    }
    
    @Override
    public void addNotify() 
    {
        super.addNotify();
        // Binding starts only once the component is displayable and is undone in removeNotify, so
        // repeated add and remove rebinds each time.
        getBindingSupport().bind();
    }
    
    @Override
    public void removeNotify() 
    {
        super.removeNotify();
        getBindingSupport().unbind();
    }
            
    @Override
    public void setBindingPath(String bindingPath, Object value) 
    {
        // All binding calls delegate to the single DefaultBindingSupport created for this
        // instance.
        getBindingSupport().setBindingPath(bindingPath, value);
    }
    
    @Override
    public String getBindingPath() 
    {
        return getBindingSupport().getBindingPath();
    }
    
    @Override
    public BindingContext getBindingContext() 
    {
        return getBindingSupport().getBindingContext();
    }

    @Override
    public Binding getBinding() 
    {
        return getBindingSupport().getBinding();
    }
    ///////////////////////////////////////////////////////////////////////////////    
    
    public static void main(String[] args) 
    {
        // Demo: the chooser row between two plain text fields in a vertical box.
        Swing.swing_initialize();
        Swing.dispatch_to_edt( () -> {
            var frame = new Swing_frame();
            
            frame.setSize(640, 480);
            
            var fc = new Swing_native_file_chooser();
                                            
            /* demo */
            var bl = new BoxLayout(frame.getContentPane(), BoxLayout.Y_AXIS);
            frame.getContentPane().setLayout(bl);
            frame.getContentPane().add(new Swing_textfield(5));
            frame.getContentPane().add(fc);
            frame.getContentPane().add(new JTextField(5));
            frame.setVisible(true);
        });      
    } 
}
