package org.renvano.gmc.web.security;

import java.util.UUID;

import org.renvano.gmc.dto.Account;
import org.renvano.gmc.dto.team.Authority;
import org.renvano.gmc.dto.team.TeamType;
import org.renvano.gmc.service.ClusterService;
import org.renvano.gmc.service.TeamService;
import org.springframework.security.access.expression.SecurityExpressionRoot;
import org.springframework.security.access.expression.method.MethodSecurityExpressionOperations;
import org.springframework.security.core.Authentication;

/**
 * Method security expression root with cluster and team checks.
 */
public class CustomMethodSecurityExpressionRoot extends SecurityExpressionRoot implements MethodSecurityExpressionOperations {
    /** Filter object. */
    private Object filterObj;

    /** Return object. */
    private Object returnObj;

    /** Target. */
    private Object target;

    /** Ignite clusters service. */
    private final ClusterService clusterSrvc;

    /** Team service. */
    private final TeamService teamSrvc;

    /**
     * Creates a new SecurityExpressionRoot from the given {@code Authentication} object.
     *
     * @param authentication Authentication.
     * @param clusterSrvc Ignite clusters service.
     * @param teamSrvc Team service.
     */
    public CustomMethodSecurityExpressionRoot(Authentication authentication,
        ClusterService clusterSrvc, TeamService teamSrvc
    ) {
        super(authentication);

        this.clusterSrvc = clusterSrvc;
        this.teamSrvc = teamSrvc;
    }

    /**
     * Filter object.
     *
     * @param filterObj Filter object.
     */
    @Override public void setFilterObject(Object filterObj) {
        this.filterObj = filterObj;
    }

    /**
     * Filter object.
     */
    @Override public Object getFilterObject() {
        return filterObj;
    }

    /**
     * Return object.
     *
     * @param returnObj Return object.
     */
    @Override public void setReturnObject(Object returnObj) {
        this.returnObj = returnObj;
    }

    /**
     * Return object.
     */
    @Override public Object getReturnObject() {
        return returnObj;
    }

    /**
     * Target object.
     */
    @Override public Object getThis() {
        return target;
    }

    /**
     * Target object.
     *
     * @param target Target object.
     */
    void setThis(Object target) {
        this.target = target;
    }

    /**
     * Checks whether cluster attached to account.
     *
     * @param clusterId Cluster UUID.
     * @return {@code True} if cluster is attached to account.
     */
    public boolean isAttached(UUID clusterId) {
        UUID accId = ((Account)getPrincipal()).getId();

        return clusterSrvc.isClusterAttached(accId, clusterId);
    }

    /**
     * Check if an account has authority in a team.
     *
     * @param teamId Team ID.
     * @param authority Authority.
     */
    public boolean hasAuthority(UUID teamId, Authority authority) {
        // No team given: nothing to check.
        if (teamId == null)
            return true;

        UUID accId = ((Account)getPrincipal()).getId();

        return teamSrvc.hasAuthority(accId, teamId, authority);
    }

    /**
     * Check that the given email is equal to current account one.
     *
     * @param email Email.
     */
    public boolean isCurrentUser(String email) {
        return email.equals(((Account)getPrincipal()).getEmail());
    }

    /**
     * Check if an account's personal team has a cluster attached.
     *
     * @param clusterId Cluster ID.
     */
    public boolean isPersonalCluster(UUID clusterId) {
        Account acc = (Account)getPrincipal();

        return clusterSrvc.isClusterAttachedToTeam(acc.getPersonalTeamId(), clusterId);
    }

    /**
     * Check that the team is regular.
     *
     * @param teamId Team ID.
     */
    public boolean isRegularTeam(UUID teamId) {
        return TeamType.REGULAR.equals(teamSrvc.getTeam(teamId).getType());
    }
}
