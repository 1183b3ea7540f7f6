/*
 * Exposes REST endpoints under /api/v1/whitelist that add or remove a user's whitelist entries for
 * features by delegating each call to WhiteListService. The service checks that a feature exists
 * only when adding one. Adding an unknown feature ends in a 404 through FeatureNotFoundException.
 */
package org.renvano.gmc.feature.controller;

import java.util.UUID;

import javax.validation.constraints.NotBlank;

import lombok.AllArgsConstructor;
import org.renvano.gmc.feature.service.WhiteListService;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@Validated
@RequestMapping("/api/v1/whitelist")
@AllArgsConstructor
public class WhiteListController {
    private final WhiteListService whiteListsSrvc;

    @PutMapping(value = "/user/{userId}/feature/{feature}")
    public void save(
        @PathVariable UUID userId,
        @PathVariable @NotBlank String feature
    ){
        // Each call stores a new record, so repeating the same PUT leaves one more entry for that
        // pair.
        whiteListsSrvc.addFeature(userId, feature);
    }

    @DeleteMapping(value = "/user/{userId}/feature/{feature}")
    public void deleteUserFeature(
        @PathVariable UUID userId,
        @PathVariable @NotBlank String feature
    ){
        // Deletes matching entries without checking that the feature is configured.
        whiteListsSrvc.deleteFeature(userId, feature);
    }

    @DeleteMapping(value = "/user/{userId}")
    public void deleteUser(
        @PathVariable UUID userId
    ){
        // Removes every whitelist entry for the user, whatever the feature.
        whiteListsSrvc.deleteFeature(userId);
    }
}
