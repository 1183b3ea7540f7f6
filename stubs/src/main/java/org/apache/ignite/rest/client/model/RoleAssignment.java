/*
 * Replaces the GridGain 9 REST API part of the generated REST client (org.apache.ignite.rest.client,
 * webclient flavour): model "RoleAssignment" of the GridGain 9 stand-in.
 */
package org.apache.ignite.rest.client.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Roles granted to users.
 */
public class RoleAssignment {
  /** Role names. */
  private List<String> roleNames;

  /** User names. */
  private List<String> usernames;

  public RoleAssignment roleNames(List<String> roleNames) {
    this.roleNames = roleNames;
    return this;
  }

  public List<String> getRoleNames() {
    return roleNames;
  }

  public RoleAssignment addUsernamesItem(String item) {
    if (usernames == null) {
      usernames = new ArrayList<>();
    }
    usernames.add(item);
    return this;
  }

  public List<String> getUsernames() {
    return usernames;
  }
}
