package org.renvano.gmc.service;

import java.util.UUID;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.ObjectUtils;
import org.renvano.gmc.repository.TokenRepository;
import org.springframework.stereotype.Service;

/**
 * Provides the token used to authorize first admin creation.
 */
@Service
@RequiredArgsConstructor
public class TokenService {
    public static final String ADMIN_TOKEN_ID = "adminCreationToken";

    public static final String DFLT_TOKEN = UUID.randomUUID().toString();

    private final TokenRepository repo;

    /**
     * Returns the token to be used to authorize first admin creation, storing the default one if none is stored yet.
     */
    public String getAdminCreationToken() {
        return ObjectUtils.defaultIfNull(repo.saveIfAbsent(ADMIN_TOKEN_ID, DFLT_TOKEN), DFLT_TOKEN);
    }
}
