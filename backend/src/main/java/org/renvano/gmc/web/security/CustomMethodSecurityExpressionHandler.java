/*
 * Builds the evaluation context for method security expressions and swaps its root for a
 * CustomMethodSecurityExpressionRoot created for each invocation. The superclass still builds the
 * context itself, including its method-argument variables. The new root gets the cluster and team
 * services from lazy providers, plus the permission evaluator, trust resolver, role hierarchy and
 * role prefix held by this handler.
 */
package org.renvano.gmc.web.security;

import java.util.function.Supplier;

import org.aopalliance.intercept.MethodInvocation;
import org.renvano.gmc.service.ClusterService;
import org.renvano.gmc.service.TeamService;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.expression.EvaluationContext;
import org.springframework.expression.spel.support.StandardEvaluationContext;
import org.springframework.security.access.expression.method.DefaultMethodSecurityExpressionHandler;
import org.springframework.security.access.expression.method.MethodSecurityExpressionOperations;
import org.springframework.security.core.Authentication;

/**
 * Method security expression handler whose expressions are evaluated against
 * {@link CustomMethodSecurityExpressionRoot} (isAttached, hasAuthority(teamId, authority), isPersonalCluster...).
 */
public class CustomMethodSecurityExpressionHandler extends DefaultMethodSecurityExpressionHandler {
    /** Cluster service. */
    private final ObjectProvider<ClusterService> clusterSrvc;

    /** Team service. */
    private final ObjectProvider<TeamService> teamSrvc;

    /**
     * @param clusterSrvc Cluster service (resolved on first use).
     * @param teamSrvc Team service (resolved on first use).
     */
    public CustomMethodSecurityExpressionHandler(ObjectProvider<ClusterService> clusterSrvc,
        ObjectProvider<TeamService> teamSrvc) {
        // The providers are only asked for their objects in createSecurityExpressionRoot, so no
        // service is looked up while the handler is constructed.
        this.clusterSrvc = clusterSrvc;
        this.teamSrvc = teamSrvc;
    }

    /** {@inheritDoc} */
    @Override public EvaluationContext createEvaluationContext(Supplier<Authentication> auth, MethodInvocation mi) {
        // The cast relies on the superclass returning a StandardEvaluationContext, because
        // setRootObject below needs that type.
        StandardEvaluationContext ctx = (StandardEvaluationContext)super.createEvaluationContext(auth, mi);

        // auth.get() resolves the authentication supplier now, when the context is created, rather
        // than when an expression first reads it.
        ctx.setRootObject(createSecurityExpressionRoot(auth.get(), mi));

        return ctx;
    }

    /** {@inheritDoc} */
    @Override protected MethodSecurityExpressionOperations createSecurityExpressionRoot(Authentication auth,
        MethodInvocation mi) {
        // A new root is made on every call, so no authentication state is shared between
        // invocations.
        CustomMethodSecurityExpressionRoot root =
            new CustomMethodSecurityExpressionRoot(auth, clusterSrvc.getObject(), teamSrvc.getObject());

        // Gives expressions access to the target object of the secured method.
        root.setThis(mi.getThis());
        // These setters copy the handler's settings onto the custom root, so inherited checks such
        // as hasRole and hasPermission behave as they would on the default root. Without the role
        // prefix, hasRole('ADMIN') would not be matched against the prefixed authority.
        root.setPermissionEvaluator(getPermissionEvaluator());
        root.setTrustResolver(getTrustResolver());
        root.setRoleHierarchy(getRoleHierarchy());
        root.setDefaultRolePrefix(getDefaultRolePrefix());

        return root;
    }
}
