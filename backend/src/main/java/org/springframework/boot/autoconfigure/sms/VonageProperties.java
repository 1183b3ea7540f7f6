/*
 * Binds the nexmo.creds properties into a validated bean whose setters return this, so they can be
 * chained. Only from is constrained: it must be non-empty when validation runs, while the key and
 * secret may be absent.
 */
package org.springframework.boot.autoconfigure.sms;

import jakarta.validation.constraints.NotEmpty;

import lombok.Data;
import lombok.experimental.Accessors;

import org.apache.ignite.internal.util.typedef.internal.S;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.validation.annotation.Validated;

@Data
@Accessors(chain = true)
@Validated
@ConfigurationProperties("nexmo.creds")
public class VonageProperties {

    private String apiKey;
    private String apiSecret;

    @NotEmpty(message = "Please specify the name or number the message should be sent from, for example: My_company_name")
    private String from;


    @Override
    public String toString() {
        // Delegates to Ignite's S helper, which formats this instance's fields under the class
        // name.
        return S.toString(VonageProperties.class, this);
    }
}
