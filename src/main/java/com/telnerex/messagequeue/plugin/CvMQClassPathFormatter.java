/*
 * Command-line tool that, for a library directory and its immediate subdirectories, writes a text
 * file in each listing the names of the .jar files found there. The first argument is the library
 * path and the second a comma-separated list of which only the first name is used as the output
 * file name.
 */
package com.telnerex.messagequeue.plugin;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class CvMQClassPathFormatter {

    public static void main(String[] args){
        try {
            String libPath = args[0];
            String[] outFileMapping = args[1].split(",");
            File libFile = new File(libPath);
            File[] folders = libFile.listFiles(new FileFilter() {
                public boolean accept(File pathname) {
                    return pathname.isDirectory();
                }
            });

            // Missing arguments throw ArrayIndexOutOfBoundsException, which the catch turns into a
            // printed message.
            writeDependenciesToFile(libFile, outFileMapping[0]);

            if(folders !=null) {
                for (File folder : folders) {
                    // Only one level deep: subfolders of subfolders are not visited.
                    writeDependenciesToFile(folder,outFileMapping[0]);
                }
            }
        }catch(Exception e){
            System.out.println("Failed to generate the cleanLibrariesWhiteList file. Error ["+e.getMessage()+"]");
        }
    }

    /*
    Writes the file contents to the classpath catelog file
    */
    public static void writeDependenciesToFile(File folderFile,String fileName){
        try{
            File[] jars = folderFile.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".jar");
                }
            });
            List<String> dependenciesList = new ArrayList<String>();
            System.out.println("Adding managed dependencies for the path["+folderFile.getAbsolutePath()+"]");
            // Output is the header line, two empty lines (the "\n" entry plus its own newline),
            // then one jar name per line; an existing file is overwritten.
            dependenciesList.add("### MANAGED DEPENDENCIES ###");
            dependenciesList.add("\n");
            // listFiles returns null when the path is not a readable directory, and the resulting
            // exception is caught below.
            for(File jar : jars){
                dependenciesList.add(jar.getName());
            }

            File outFile = new File(folderFile.getAbsolutePath() + File.separator + fileName);

            FileOutputStream fos=new FileOutputStream(outFile);

            // Uses the platform default charset.
            OutputStreamWriter osw=new OutputStreamWriter(fos);

            dependenciesList.forEach(e -> {
            try {
                osw.write(e);
                osw.write("\n");
            } catch (Exception exception) {
                System.out.println("Failed to write contents to classpath dependency file.");
            }
        });

        osw.close();
        }catch (Exception e){
            System.out.println("Failed to generate classpath dependency file. Error ["+e.getMessage()+"]");
        }
    }
}
