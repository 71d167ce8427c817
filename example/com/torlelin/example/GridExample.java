package com.torlelin.example;

import com.torlelin.client.Client;
import com.torlelin.client.GridClient;

import java.io.File;

/**
 * Locks an Android device from the grid, sets a reporter, generates the report, prints what came
 * back and releases the device.
 */
public class GridExample {

    /**
     * @param args the grid's URL (default http://localhost:8765), user, password and project
     *             (default user, password, default)
     */
    public static void main(String[] args) {
        String url = args.length > 0 ? args[0] : "http://localhost:8765";
        // The user, password and project count only when all three are given; otherwise all three
        // defaults apply.
        GridClient grid = args.length > 3 ? new GridClient(args[1], args[2], args[3], url)
                : new GridClient("user", "password", "default", url);
        Client client = grid.lockDeviceForExecution("example", "@os='android'", 10, 60000);
        if (client == null) {
            System.out.println("No device was free in time");
            return;
        }
        String reportDirectory = new File(System.getProperty("java.io.tmpdir"), "grid-example-reports").getAbsolutePath();
        System.out.println("Reporter directory: " + client.setReporter("xml", reportDirectory, "example"));
        // False keeps the device locked for the releaseClient call below.
        System.out.println("Report: " + client.generateReport(false));
        // "source" comes from generateReport's result, so no call may come in between; each call
        // replaces the last result.
        System.out.println("Report saved at: " + client.getLastCommandResultMap().get("source"));
        client.releaseClient();
        System.out.println("Released");
    }
}
