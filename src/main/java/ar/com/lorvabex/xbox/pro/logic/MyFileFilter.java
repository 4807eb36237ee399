package ar.com.lorvabex.xbox.pro.logic;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts every directory, and any file whose name starts with one of the configured prefixes,
 * ignoring case on both sides. The default prefix is "_".
 */
public class MyFileFilter implements FileFilter {
    String[] filter = {"_"};
    
    public MyFileFilter() {}
    
    public MyFileFilter(String[] filt) {
        filter = filt;
    }
    
    @Override
    public boolean accept(File pathname) {
        boolean retorno = true;
        
        // Directories skip the prefix test, so a directory walk can still descend into them.
        if (!pathname.isDirectory()) {
            String fileName = pathname.getName().toLowerCase();            
            boolean starWith = false;
            
            for (String anPer : this.filter) {               
                if (fileName.startsWith(anPer.toLowerCase())) {
                    starWith = true;
                    break;
                }
            }            

            // An empty filter array leaves starWith false, which rejects every file.
            retorno = starWith;
        }
        
        return retorno;
    }
}
