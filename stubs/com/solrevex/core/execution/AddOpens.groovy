/*
 * Stand-in for the host product's com.solrevex.core.execution.AddOpens, which the build cannot
 * get: the --add-opens JVM arguments that a test run of the product needs.
 */
package com.solrevex.core.execution

class AddOpens {

	static final List<String> PACKAGES = ['java.base/java.lang', 'java.base/java.util', 'java.base/java.io',
			'java.base/java.net', 'java.base/java.nio', 'java.desktop/java.awt', 'java.desktop/javax.swing']

	/** The arguments; with {@code separate} the option and its value are two entries. */
	static List<String> getAsArgumentList(boolean separate) {
		PACKAGES.collectMany { separate ? ['--add-opens', "${it}=ALL-UNNAMED".toString()] : ["--add-opens=${it}=ALL-UNNAMED".toString()] }
	}
}
