/*
 * Tells artifacts given by an external link from uploaded ones.
 */
package org.renvano.gmc.api.client.connector.ignite3.message;

public enum ArtifactType {
  EXTERNAL_LINK, UPLOADED_ARTIFACT
}
