/*
 * Holds a licensee string and a product-key string for each of three libraries, as protected
 * constants visible only within this package and to subclasses.
 */
package it.dornetro.IBSignLib.classes;

public class ConstantKey {
	/**
	 * All three licensee constants hold the same value; only the product keys differ.
	 */
	protected static final String LICENSE_JSCAPI 			= "YOUR_LICENSEE";
	protected static final String PRODUCT_JSCAPI			= "YOUR_JSCAPI_PRODUCT_KEY";
	
	protected static final String LICENSE_JCRYPTOKI			= "YOUR_LICENSEE";
	protected static final String PRODUCT_JCRYPTOKI 		= "YOUR_JCRYPTOKI_PRODUCT_KEY";
	
	protected static final String LICENSE_JDIGITSIGN 		= "YOUR_LICENSEE";
	protected static final String PRODUCT_JDIGITSIGN 		= "YOUR_JDIGITSIGN_PRODUCT_KEY";
}
