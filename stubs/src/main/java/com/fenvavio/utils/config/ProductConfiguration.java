// Stand-in (stubs/) for the maker's library com.fenvavio.utils, which can't be had.
package com.fenvavio.utils.config;

import org.eclipse.core.runtime.IProduct;
import org.eclipse.core.runtime.Platform;

import com.fenvavio.utils.license.types.AbstractLicense;

/**
 * The licence reader. The stand-in has no licence to read, so it always refuses.
 */
public final class ProductConfiguration {

	private ProductConfiguration() {
	}

	/** @return the current licence: always none */
	public static AbstractLicense getLicense() {
		return null;
	}

	/** @return the running product's name, or null when no product is running */
	public static String getProductName() {
		IProduct product = Platform.getProduct();
		return product == null ? null : product.getName();
	}
}
