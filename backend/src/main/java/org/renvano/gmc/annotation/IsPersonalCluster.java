/*
 * Applies Spring Security's @PreAuthorize to annotated methods, so the isPersonalCluster check
 * runs on the clusterId argument before each call.
 */
package org.renvano.gmc.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.security.access.prepost.PreAuthorize;

/** Accessible only in personal clusters. */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@PreAuthorize(IsPersonalCluster.IS_PERSONAL_CLUSTER)
public @interface IsPersonalCluster {
    /**
     * In SpEL, #clusterId refers to the annotated method's parameter named clusterId.
     */
    static final String IS_PERSONAL_CLUSTER = "isPersonalCluster(#clusterId)";
}
