/*
 * Starts the notification service as a Spring Boot application.
 */
package org.renvano.gmc.notification;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * Scans the whole org.renvano.gmc package tree, so beans in sibling packages are registered too.
 */
@SpringBootApplication(scanBasePackages = "org.renvano.gmc")
public class NotificationApplication {

    public static void main(String[] args) {
        SpringApplication.run(NotificationApplication.class, args);
    }
}
