package org.renvano.gmc.json;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Represents JSON array
 */
public class JsonArray extends ArrayList<Object> {

	public JsonArray() {
	}

	public JsonArray(Collection list) {
		super(list);
	}

	/**
	 *  Typed getter. Casts the element to {@link String}.
	 */
	public String getString(int idx) {
		return (String) get(idx);
	}
}
