/*
 * Creates binary deltas between two files and applies them back by running the external xdelta
 * utility through CmdUtil. A single shared XDelta instance does the work: each call fills the
 * %NAME% placeholders of a command template with absolute paths and then runs that template. Both
 * operations return true when the command finishes and false when it throws, after logging the
 * exception.
 */
package fad.timemachine;

import fad.util.Assert;
import fad.util.CmdUtil;

import java.io.File;

public class DeltaDiff {
    private static XDelta util = new XDelta();
    
    public static boolean diff(File file1, File file2,File outFile) {
        return util.delta(file1, file2, outFile);
    }
    public static boolean patch(File diffFile, File file1,File file2) {
        return util.patch(diffFile, file1, file2);
    }
    private static class XDelta extends CmdUtil {
        public static final int DELTA_COMMAND=0;
        public static final int PATCH_COMMAND=1;
        /**
         * Template order must match DELTA_COMMAND (0) and PATCH_COMMAND (1), because
         * executeUntilFinish is called with those indices.
         */
        private String[] cmd= {
                "delta -%COMPRESS_LEVEL% %FILE1% %FILE2% %DELTA%",
                "patch %DELTA% %FILE1% %FILE2%"
        };
        public XDelta() {
            super();
            cwd(true);
        }
        @Override
        protected String[] getCommands() {
            return cmd;
        }

        @Override
        protected String getUtitlityName() {
            return "xdelta";
        }
        public boolean patch(File diff,File file1,File output) {
            this.putValue("FILE1", file1.getAbsolutePath());
            this.putValue("FILE2", output.getAbsolutePath());
            this.putValue("DELTA", diff.getAbsolutePath());
            try {
                this.executeUntilFinish(1);
                return true;
            } catch (Exception e) {
                Assert.debug(e);
            }
            return false;
        }
        public boolean delta(File file1,File file2,File outFile) {
            this.putValue("FILE1", file1.getAbsolutePath());
            this.putValue("FILE2", file2.getAbsolutePath());
            this.putValue("DELTA", outFile.getAbsolutePath());
            // Fills "-%COMPRESS_LEVEL%" so the delta command runs with the option "-6".
            this.putValue("COMPRESS_LEVEL", String.valueOf(6));
            try {
                this.executeUntilFinish(0);
                return true;
            } catch (Exception e) {
                Assert.debug(e);
            }
            return false;
        }
    }
}
