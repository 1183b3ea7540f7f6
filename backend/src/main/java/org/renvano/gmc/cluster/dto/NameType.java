/*
 * Enumerates the two kinds of name, USER and TEAM.
 */
package org.renvano.gmc.cluster.dto;

public enum NameType {
    USER, TEAM
}
