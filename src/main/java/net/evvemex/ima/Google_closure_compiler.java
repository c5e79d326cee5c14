package net.evvemex.ima;

import com.google.javascript.jscomp.CompilationLevel;
import com.google.javascript.jscomp.Compiler;
import com.google.javascript.jscomp.CompilerOptions;

import java.io.File;

/**
 * One Closure compiler run over the scripts of a page: the compiler, its options (simple
 * optimisations, ECMAScript 2015 out) and the file the source map of that run is written to. The
 * anchor (the newest modification time of the scripts) names the source map, so the map of a
 * bundle can be served again after the bundle was built.
 */
class Google_closure_compiler
{
    final Compiler compiler = new Compiler();
    final CompilerOptions options = new CompilerOptions();
    private final String anchor;

    Google_closure_compiler(String anchor)
    {
        this.anchor = anchor;
        CompilationLevel.SIMPLE_OPTIMIZATIONS.setOptionsForCompilationLevel(options);
        options.setLanguageOut(CompilerOptions.LanguageMode.ECMASCRIPT_2015);
    }

    File source_map_file()
    {
        File directory = new File(System.getProperty("java.io.tmpdir"), "closure");
        directory.mkdirs();
        return new File(directory, "script-" + anchor + ".js.map");
    }
}
