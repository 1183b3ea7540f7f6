package org.renvano.gmc.utils;

public class ConstraintConstants {
    // Common constraints for string values type
    public static final int MAX_INPUT_FIELD_VALUE_SIZE = 255;

    // Constraints for notification channels
    public static final int MAX_NOTIFICATION_CHANNEL_RECIPIENTS = 100;

    // Constraints for custom queries
    public static final int MAX_SQL_QUERY_SIZE = 10000;

    // Constraints for license text
    public static final int MAX_LICENSE_SIZE = 10000;

    // Constraints for workspace templates
    public static final int MAX_TITLE_SIZE = 100;

    public static final int MAX_MESSAGE_SIZE = 5000;

    public static final int MAX_URL_SIZE = 10000;

    public static final int MAX_WORKSPACE_TEMPLATE_NAME_SIZE = 120;

    public static final int MAX_WORKSPACE_TEMPLATE_HELP_SIZE = 10000;
}
