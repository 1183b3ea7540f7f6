/*
 * Stand-in host for tries and tests: starts a real Apache Ignite 3.1.0 node (ignite-runner) on loopback
 * and initialises it as a one-node cluster. Not part of the product.
 */
package org.renvano.stubs;

import java.nio.file.Files;
import java.nio.file.Path;
import org.apache.ignite.IgniteServer;
import org.apache.ignite.InitParameters;

/**
 * Usage: {@code Ignite3Node [workDir] [restPort] [clientPort]}; defaults: target/ignite3-work, 10300, 10800.
 */
public class Ignite3Node {
    /** Starts the node, initialises the cluster and waits until the process is stopped. */
    public static void main(String[] args) throws Exception {
        Path workDir = Path.of(args.length > 0 ? args[0] : "target/ignite3-work").toAbsolutePath();
        int restPort = args.length > 1 ? Integer.parseInt(args[1]) : 10300;
        int clientPort = args.length > 2 ? Integer.parseInt(args[2]) : 10800;

        Files.createDirectories(workDir);
        Path cfg = workDir.resolve("ignite-config.conf");
        Files.writeString(cfg, "ignite {\n"
            + "  network { port = 3344, nodeFinder.netClusterNodes = [\"127.0.0.1:3344\"] }\n"
            + "  clientConnector.port = " + clientPort + "\n"
            + "  rest.port = " + restPort + "\n"
            + "}\n");

        boolean initialised = Files.exists(workDir.resolve("initialised"));
        IgniteServer node = IgniteServer.start("node1", cfg, workDir.resolve("node1"));

        if (!initialised) {
            node.initCluster(InitParameters.builder().metaStorageNodes(node).clusterName("cluster").build());
            Files.createFile(workDir.resolve("initialised"));
        }

        node.waitForInitAsync().get();
        System.out.println("IGNITE3 NODE READY rest=" + restPort + " client=" + clientPort);

        Runtime.getRuntime().addShutdownHook(new Thread(node::shutdown));
        Thread.currentThread().join();
    }
}
