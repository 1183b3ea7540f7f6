package org.renvano.gmc.web.security;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.security.access.prepost.PreAuthorize;

/** Accessible only if the cluster given by the {@code clusterId} argument is attached to the account. */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@PreAuthorize(IsClusterAttached.IS_CLUSTER_ATTACHED)
public @interface IsClusterAttached {
    /** Security expression. */
    static final String IS_CLUSTER_ATTACHED = "isAttached(#clusterId)";
}
