package ar.com.lorvabex.xbox.pro.logic;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts every directory, and any file whose lowercased name ends with one of the configured
 * suffixes. The default accepts only ".txt" files.
 */
public class ExtensionFilter implements FileFilter {
    String[] extension = {".txt"};
    
    public ExtensionFilter() {}
    
    public ExtensionFilter(String[] ext) {
        // Suffixes are not lowercased before matching, so they only match if given in lowercase.
        // An empty array rejects every file.
        extension = ext;
    }
    
    @Override
    public boolean accept(File pathname) {
        boolean retorno = true;
        
        if (!pathname.isDirectory()) {
            String fileName = pathname.getName().toLowerCase();            
            boolean isOneOfSpecifiedExtensions = false;        
            for (String anExtension : this.extension) {               
                if (fileName.endsWith(anExtension)) {
                    isOneOfSpecifiedExtensions = true;
                    break;
                }
            }            
            
            retorno = isOneOfSpecifiedExtensions;
        }
        
        return retorno;
    }
}
