package com.daldario.client.config;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Finds a config file: the path on disk, else the same name on the classpath.
 */
public class Loader {

    public static File load(String path) throws FileNotFoundException {
        File file = new File(path);
        // isFile is false for a directory, so a directory path falls through to the classpath
        // lookup.
        if (file.isFile()) {
            return file;
        }
        URL url = Loader.class.getClassLoader().getResource(path);
        // A resource inside a jar has protocol "jar" and cannot be a File, so it ends in the
        // exception below, as a missing resource does.
        if (url != null && "file".equals(url.getProtocol())) {
            try {
                return new File(url.toURI());
            } catch (URISyntaxException e) {
                throw new FileNotFoundException(path + ": " + e.getMessage());
            }
        }
        throw new FileNotFoundException(path);
    }
}
