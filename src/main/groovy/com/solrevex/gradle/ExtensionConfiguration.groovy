/*
 * The extensionConfig DSL of SolreVexExtensionPlugin.
 */
package com.solrevex.gradle

import org.gradle.api.Project

class ExtensionConfiguration {
	/** the extension's name; without spaces it names the init class PluginInit<name> */
	String name
	/** the package of the extension's resources */
	String resources
	/** version of the connection schema generator */
	String connectionSchemaVersion
	/** connection providers whose schemas are generated */
	List<String> connectionSchemaProviders = []
	boolean doNotFailBuildOnInvalidI18n = false
	final Dependencies dependencies = new Dependencies()

	def dependencies(Closure closure) {
		closure.resolveStrategy = Closure.DELEGATE_FIRST
		closure.delegate = dependencies
		closure()
	}

	static class Dependencies {
		/** a SolreVex Studio project in the same build */
		Project project
		/** the SolreVex Studio version */
		String solrevex
		List<ExtensionDependency> extensions = []

		def extension(Map properties) {
			extensions << new ExtensionDependency(properties)
		}
	}
}
