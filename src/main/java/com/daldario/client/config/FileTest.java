/*
 * Holds an empty main method that does nothing when run.
 */
package com.daldario.client.config;

public class FileTest {

    public static void main(String[] args) {
    }
}
