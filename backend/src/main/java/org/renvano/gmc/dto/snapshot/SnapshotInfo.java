/*
 * Mutable snapshot description for one cluster and snapshot id, with Lombok-generated getters,
 * chainable setters, equals and hashCode over all fields, and an Ignite-style toString.
 */
package org.renvano.gmc.dto.snapshot;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Set;
import java.util.UUID;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;
import lombok.experimental.FieldDefaults;

import org.apache.ignite.internal.util.typedef.internal.S;

import static lombok.AccessLevel.PRIVATE;

@Data
@Accessors(chain = true)
@NoArgsConstructor
@FieldDefaults(level = PRIVATE)
public class SnapshotInfo {
    UUID clusterId;

    long snapshotId;

    boolean full;

    SnapshotInfoStatus status;
    /**
     * Read from and written to JSON under the name message rather than msg.
     */
    @JsonProperty("message")
    String msg;

    Set<String> cacheNames;

    int compressionLevel;

    String scheduleName;

    Set<Long> parentSnapshotIds;

    double operationProgress;

    long creationTime;

    String failureReason;

    @Override
    public String toString() {
        return S.toString(SnapshotInfo.class, this);
    }
}
