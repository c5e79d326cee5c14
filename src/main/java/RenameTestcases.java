/*
 * Walks a directory tree from a fixed start folder and renames each XML file whose name ends with
 * an underscore, a date, another underscore and a time, printing each success or failure. The
 * instance counter is shared by all recursive calls, so it holds the total renamed so far.
 */
import java.io.File;

public class RenameTestcases {
    int counter = 0;
    public static void main(String[] args) {
        new RenameTestcases().walk("/Users/developer/workspace/ima/trunk/tariffs");
    }

    // Recursively strips the "_yyyy-MM-dd_HH:mm:ss" timestamp from matching XML file names
    public void walk( String path ) {

        File root = new File( path );
        File[] list = root.listFiles();

        // listFiles gives null when the path is not a folder or cannot be read, so such entries
        // end the recursion quietly.
        if (list == null) return;

        for ( File f : list ) {
            if ( f.isDirectory() ) {
                walk( f.getAbsolutePath() );
            }
            else {
                if (f.getName().matches("(.*)_\\d{4}-\\d{2}-\\d{2}_[\\d:]{7,8}.xml")) {
                    // The pattern is removed from the whole absolute path, so
                    // name_<date>_<time>.xml becomes name.xml, and a folder segment of the same
                    // shape would be stripped too.
                    String newPath = f.getAbsolutePath().replaceAll("_\\d{4}-\\d{2}-\\d{2}_[\\d:]{7,8}", "");
                    // renameTo reports failure by returning false rather than throwing.
                    if(f.renameTo(new File(newPath))){
                        System.out.println(String.format("Renamed this file %s to  %s",f.getName(),newPath));
                        counter++;
                        System.out.println("Anzahl: "+counter);
                    }
                    else {
                        System.out.println(String.format("%s file is not renamed to %s",f.getName(),newPath));
                    }
                }
            }
        }
    }
}
