/*
 * Plug-in activator that keeps the running instance in a static field from start until stop, and
 * answers the editor's licence checks. isLicenced chooses a check by the specification's runtime
 * type. SmSCTv1 needs only an unexpired licence. SmSoftware, and loading external files, also need
 * a product name that begins with "Red Suite", ignoring case. An exception from the configuration
 * lookup is swallowed and counts as unlicensed.
 */
package com.fenvavio.redstate;

import com.fenvavio.redstate.SmSpecification.SmSCTv1;
import com.fenvavio.redstate.SmSpecification.SmSoftware;
import com.fenvavio.redstate.SmSpecification.SmSpecification;
import com.fenvavio.utils.config.ProductConfiguration;
import com.fenvavio.utils.license.types.AbstractLicense;

import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

/**
 * The activator class controls the plug-in life cycle
 */
public class Activator extends AbstractUIPlugin {

	// The plug-in ID
	public static final String PLUGIN_ID = "com.fenvavio.redstate";

	// The shared instance
	private static Activator plugin;
	
	/**
	 * Returns the shared instance
	 *
	 * @return the shared instance
	 */
	public static Activator getDefault() {
		// Null before start has run and again after stop.
		return plugin;
	}

	/**
	 * The constructor
	 */
	public Activator() 
	{
	}

	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#start(org.osgi.framework.BundleContext)
	 */
	public void start(BundleContext context) throws Exception {
		super.start(context);
		plugin = this;
	}

	public boolean licencedSoftware()
	{
		return licensedProductName("Red Suite");
	}
	
	public boolean licencedSCT()
	{
		boolean graph = false;
		try{
			AbstractLicense lic = ProductConfiguration.getLicense();
			graph = ( lic != null && lic.hasExpired() == false);
		} catch(Exception e) {}
		
		return graph;
	}
	
	
	/**
	 * A null specification, or any type other than the two checked here, yields false.
	 */
	public boolean isLicenced(SmSpecification spec) {
		if(spec == null)
		{
			return false;
		}
		
		if(spec instanceof SmSCTv1) 
		{
			return licencedSCT();
		} 
		else if(spec instanceof SmSoftware)
		{
			return licencedSoftware();
		}
		else
		{
			return false;
		}
	}
	
	public boolean canLoadExternal()
	{
		return licensedProductName("Red Suite");
	}
	
	/* (non-Javadoc)
	 * @see org.eclipse.core.runtime.Plugin#stop(org.osgi.framework.BundleContext)
	 */
	public void stop(BundleContext context) throws Exception {
		plugin = null;
		super.stop(context);
	}
	
	private boolean licensedProductName(String text)
	{
		boolean software = false;
		try{
			String productName = ProductConfiguration.getProductName();
		
			AbstractLicense lic = ProductConfiguration.getLicense();
			// Example: "Red Suite Pro" lowercases to "red suite pro", which starts with "red
			// suite", so it passes. "RedSuite" fails because it has no space.
			software = lic != null && lic.hasExpired() == false && productName != null && productName.toLowerCase().startsWith(text.toLowerCase());
		} catch(Exception e) {}
		
		return software;
	}
}
