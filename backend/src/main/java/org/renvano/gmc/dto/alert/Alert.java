/*
 * Immutable alert rule for a cluster and team. It holds a condition type and a threshold that a
 * measured value is tested against, plus grace and auto-close periods, notification channels and
 * counters. isInvalid builds a SpEL expression "#value <op> #threshold" from the condition type
 * and evaluates it with both numbers bound as variables. The customized builder stores channel IDs
 * as a sorted copy.
 */
package org.renvano.gmc.dto.alert;

import jakarta.annotation.Nullable;

import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import lombok.Builder;
import lombok.Data;

import org.apache.ignite.internal.util.typedef.F;
import org.apache.ignite.internal.util.typedef.internal.S;
import org.springframework.expression.Expression;
import org.springframework.expression.spel.standard.SpelExpressionParser;
import org.springframework.expression.spel.support.StandardEvaluationContext;

@Data
@Builder(toBuilder = true)
public class Alert {
    private final UUID id;
    private final UUID clusterId;
    private final UUID teamId;

    /** Alert tag. */
    private final String tag;

    /** Default flag. */
    private final boolean predefined;

    /** Enable flag. */
    private final boolean enabled;

    /** Alert template. */
    private final String template;

    /** Consistent ID. */
    private final String consistentId;

    /** Condition type. */
    private final ConditionType conditionType;

    /** Condition threshold value. */
    private final Number thresholdValue;

    /** Grace period. */
    private final long gracePeriod;

    /** Period before alert is autoclosed. */
    private final Long autoClosePeriod;

    /** Notification channel IDs. */
    @Nullable
    private final Set<UUID> notificationChannelIds;

    /** Active events number. */
    private final int activeEvents;

    /** Triggers count. */
    private final long triggerCount;

    /**
     * The expression is parsed again on each call. A null evaluation result counts as invalid. For
     * example, if the operator were ">" with threshold 80, a value of 90 returns true. Parse or
     * evaluation errors propagate to the caller.
     */
    public boolean isInvalid(Number val) {
        SpelExpressionParser parser = new SpelExpressionParser();

        StandardEvaluationContext ctx = new StandardEvaluationContext();
        ctx.setVariable("value", val);
        ctx.setVariable("threshold", thresholdValue);

        Expression exp = parser.parseExpression(String.format("#value %s #threshold",
            conditionType.conditionInExpression()));
        Boolean res = exp.getValue(ctx, Boolean.class);

        return res != null ? res : true;
    }

    @Override public String toString() {
        return S.toString(Alert.class, this);
    }

    /**
     * Lombok generates the other builder methods; this hand-written setter replaces the generated
     * one.
     */
    public static class AlertBuilder {
        public AlertBuilder notificationChannelIds(Set<UUID> notificationChannelIds) {
            // A null or empty input is stored as null, never as an empty set. Otherwise the IDs
            // are copied into a TreeSet, which sorts them and detaches the field from the caller's
            // collection.
            this.notificationChannelIds = F.isEmpty(notificationChannelIds) ? null : new TreeSet<>(notificationChannelIds);

            return this;
        }
    }
}
