package org.renvano.gmc.utils;

import com.google.common.base.Strings;

public class MailUtils {
    /** String mask letter. */
    private static final String STRING_MASK_LETTER = "*";

    /**
     * @param email Email address.
     * @return Masked email address.
     */
    public static String maskEmailAddress(String email) {
        String[] emailParts = email.split("@");
        String username = emailParts[0];
        String domain = emailParts[1];
        return maskString(username) + "@" + maskDomain(domain);
    }

    /**
     * @param domain Domain name.
     * @return Masked domain name.
     */
    private static String maskDomain(String domain) {
        int rootZonePos = domain.lastIndexOf('.');
        if (rootZonePos != -1) {
            String rootZone = domain.substring(rootZonePos);
            String subDomain = domain.substring(0, rootZonePos);
            return maskString(subDomain) + rootZone;
        }
        return domain;
    }

    /**
     * Mask provided {@code text}.
     * @param text for masking.
     * @return Masked the provided {@code text}.
     */
    private static String maskString(String text) {
        if (text.isEmpty()) {
            return text;
        }

        if (text.length() == 1) {
            return STRING_MASK_LETTER;
        }

        int showLetters = text.length() > 2 ? 2 : 1;

        return text.substring(0, showLetters)
            + Strings.repeat(STRING_MASK_LETTER, text.length() - showLetters);
    }
}
