// Stand-in (stubs/) for the maker's library com.fenvavio.utils, which can't be had.
package com.fenvavio.utils.license.types;

/**
 * A product licence. No licence of this type is ever issued by the stand-in's ProductConfiguration.
 */
public abstract class AbstractLicense {

	/** @return true once the licence is no longer valid */
	public abstract boolean hasExpired();
}
