package org.renvano.gmc.web.model.cluster;

/** General cluster information. Base type for all Ignite related information.*/
public interface Info {

}
