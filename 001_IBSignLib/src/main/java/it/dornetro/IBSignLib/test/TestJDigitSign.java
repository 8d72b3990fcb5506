/*
 * Empty entry point; running it does nothing and exits.
 */
package it.dornetro.IBSignLib.test;

public class TestJDigitSign {

	public static void main(String[] args) {
	}

}
