/*
 * Manual run that points a ClientConfig at a fixed Windows file path, registers it with a new
 * FileMonitor using an interval argument of 5000, starts the monitor, and then keeps the main
 * thread alive.
 */
package com.pelbevia.client.config;

public class FileTest {

    public static void main(String[] args) {
        try {
            ClientConfig clientConfig = new ClientConfig();
            clientConfig.setConfigPath("D:\\tlqcli.conf.xml");
            FileMonitor fileMonitor = new FileMonitor();
            fileMonitor.registerFileChangeListener(5000, clientConfig);
            fileMonitor.start();

            // Sleeps 1 000 000 ms, about 16.7 minutes, so the process does not exit while the
            // monitor runs.
            Thread.sleep(1000 * 1000);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
