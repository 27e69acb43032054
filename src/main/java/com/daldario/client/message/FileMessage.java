package com.daldario.client.message;

import java.io.File;

/**
 * A message whose content is a file, sent to a topic or queue with its properties and attributes.
 */
public class FileMessage extends Message {
    private static final long serialVersionUID = -2207326823578452417L;

    /**
     * Final, so the file is fixed once constructed.
     */
    private final File file;

    public FileMessage(String topicOrQueue, File file) {
        // No content is passed up; the file takes its place.
        super(topicOrQueue, null);
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
