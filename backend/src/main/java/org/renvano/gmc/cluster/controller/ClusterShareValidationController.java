package org.renvano.gmc.cluster.controller;

import lombok.RequiredArgsConstructor;

import org.renvano.gmc.cluster.dto.InviteValidationResponse;
import org.renvano.gmc.cluster.dto.ShareEntry;
import org.renvano.gmc.cluster.dto.ShareValidationResponse;
import org.renvano.gmc.cluster.service.ShareLookup;
import org.renvano.gmc.dto.Account;
import org.renvano.gmc.service.AccountDetailsService;
import org.springframework.security.core.annotation.AuthenticationPrincipal;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Shared entry validation service.
 */
@RequestMapping("/api/v1/validations")
@RestController
@RequiredArgsConstructor
public class ClusterShareValidationController {

  /** Account management business logic. */
  private final AccountDetailsService accountDetailsService;

  /** Share access control business logic. */
  private final ShareLookup shareLookup;

  /**
   * Checks is e-mail invite rejected or accepted.
   *
   * @param email E-mail of member to invite to team.
   * @return Validation result.
   */
  @GetMapping(path = "/invite")
  public InviteValidationResponse invite(@RequestParam("name") String email) {
    return accountDetailsService.userExists(email) ? InviteValidationResponse.OK : InviteValidationResponse.ERROR;
  }

  /**
   * Try to find entry.
   *
   * @param name Name of entry to search.
   * @param account Account requesting lookup.
   * @return Validation result.
   */
  @GetMapping(path = "/share")
  public ShareValidationResponse share(@RequestParam("name") String name, @AuthenticationPrincipal Account account) {
    ShareEntry entry = shareLookup.findByName(account.getId(), name);

    if (entry.getId() != null)
      return new ShareValidationResponse(true, entry.getType());
    else
      return ShareValidationResponse.ERROR;

  }
}
