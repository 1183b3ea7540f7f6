/*
 * Lists the two artifact kinds: an external link or an uploaded artifact.
 */
package org.renvano.gmc.ai3.deployment.dto;

public enum ArtifactType {
  EXTERNAL_LINK,
  UPLOADED_ARTIFACT,
}
