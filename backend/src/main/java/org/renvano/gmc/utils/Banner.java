package org.renvano.gmc.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;

/**
 * Banner printing utility.
 */
public class Banner {
	/** Banner lines. */
	private final List<String> lines = new ArrayList<>();

    /**  Add line to banner. */
    public Banner add(String line) {
        lines.add("  " + line + "  ");
        return this;
    }

    /** Add lines to banner. */
    public Banner addAll(Collection<String> lines) {
        for (String line : lines) {
            add(line);
        }
        return this;
    }

    public boolean hasContent() {
        return !this.lines.isEmpty();
    }

    /**
     * @return Banner string.
     */
    public String banner() {
        int max = lines.stream().mapToInt(String::length).max().orElse(80);
        String border = new String(new char[max]).replace('\0', '=');

        List<String> items = new ArrayList<>();
        items.add("");
        items.add(border);
        items.addAll(lines);
        items.add(border);

        return String.join("\n", items);
    }

    /**
     * Print banner to log.
     *
     * @param log Log to write to.
     */
    public void info(Logger log) {
        log.info(banner());
    }

    /**
     * @param log Log to write to.
     */
    public void warn(Logger log) {
        log.warn(banner());
    }
}
