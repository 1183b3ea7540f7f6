package org.renvano.gmc.dto.ratelimiter;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.experimental.Accessors;

import org.apache.ignite.internal.util.typedef.internal.S;
import org.renvano.gmc.annotation.EnumValidator;

/**
 * Ws cluster session state.
 *
 */
@Data
@Accessors(chain = true)
@Builder(toBuilder = true)
@AllArgsConstructor
public class WebsocketRateSessionState {
    /** Cluster id. */
    private UUID clusterId;
    /** Incoming messages count. */
    private long incomingMsg;
    /** Ban expiration time. */
    private long expireBanTime;
    /** Last connection time. */
    private long lastConnectionTime;
    /** Ban notification flag. */
    @Builder.Default
    private boolean unbanNotified = true;
    /** Ban type. */
    @EnumValidator(enumClazz = ClusterBanType.class)
    private String banType;

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(WebsocketRateSessionState.class, this);
    }
}
