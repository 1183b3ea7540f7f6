package org.renvano.gmc.dto.alert;

/**
 * Comparison of a metric value with the alert threshold.
 */
public enum ConditionType {
    /** Value is greater than the threshold. */
    GREATER_THAN(">"),

    /** Value is greater than or equal to the threshold. */
    GREATER_THAN_OR_EQUAL(">="),

    /** Value is less than the threshold. */
    LESS_THAN("<"),

    /** Value is less than or equal to the threshold. */
    LESS_THAN_OR_EQUAL("<="),

    /** Value equals the threshold. */
    EQUAL("=="),

    /** Value differs from the threshold. */
    NOT_EQUAL("!=");

    /** Operator in a SpEL expression. */
    private final String op;

    /**
     * @param op Operator in a SpEL expression.
     */
    ConditionType(String op) {
        this.op = op;
    }

    /**
     * @return Operator of the condition in a SpEL expression.
     */
    public String conditionInExpression() {
        return op;
    }
}
