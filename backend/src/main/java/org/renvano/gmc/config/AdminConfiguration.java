package org.renvano.gmc.config;

import lombok.Data;
import lombok.experimental.Accessors;

import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 * Default administrator account ({@code account.admin.*}), present only when its e-mail is set.
 */
@Data
@Accessors(chain = true)
@Configuration
@ConditionalOnProperty(prefix = "account.admin", name = "email")
@ConfigurationProperties(prefix = "account.admin")
public class AdminConfiguration {
    /** Administrator e-mail. */
    private String email;

    /** Administrator password. */
    private String password;
}
