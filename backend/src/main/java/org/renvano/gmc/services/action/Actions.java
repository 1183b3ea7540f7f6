package org.renvano.gmc.services.action;

public class Actions {
    /** Action execute start of the query. */
    public static final String QUERY_START_ACTION = "QueryActions.executeSqlQuery";

    /** Action execute start of the scan query. */
    public static final String SCAN_START_ACTION = "QueryActions.executeScanQuery";

    /** Action which executes next page. */
    public static final String QUERY_NEXT_PAGE_ACTION = "QueryActions.nextPage";

    /** Action cancel the query. */
    public static final String QUERY_CANCEL_ACTION = "QueryActions.cancel";

    /** Action kill the query. */
    public static final String QUERY_KILL_ACTION = "QueryActions.kill";
    /** Action to notify of slow delivered client's data. */
    public static final String SLOW_WARNING_ACTION = "RateLimitActions.slowDown";

    /** Action that authenticates the user on an Agent. */
    public static final String AUTHENTICATE_ACTION = "SecurityActions.authenticate";
}
