/*
 * Deletes a directory tree depth first and stops at the first path that cannot be removed.
 */
package com.vallezo.informer.inventorymanagement.utility;

import java.io.File;
import java.io.IOException;

/** Utility functions for file manipulation */
class FileUtils {

    /**
     * Returns false without deleting when dir is not a directory. Children go first because a
     * non-empty directory cannot be deleted, and any failure throws IOException.
     */
    public static boolean rmdirs(File dir) throws IOException {
        if(dir.isDirectory()) {
            File[] files = dir.listFiles();
            for(File file : files){
                if(file.isDirectory()){
                    if(!rmdirs(file))
                        throw new IOException("Failed to delete " + file);
                }else if(!file.delete()) {
                    throw new IOException("Failed to delete " + file);
                }
            }

            if(dir.delete()){
                return true;
            }else{
                throw new IOException("Failed to delete " + dir);
            }
        }else{
            return false;
        }
    }
}
