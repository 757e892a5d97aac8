/*
 * One SolreVex extension that an extension depends on: from the marketplace, from a local
 * installation, from a project in the same build, or from a Maven group.
 */
package com.solrevex.gradle

import groovy.transform.ToString
import org.gradle.api.Project

@ToString(includeNames = true, excludes = ['project'])
class ExtensionDependency {
	String namespace
	String version
	String group
	/** an extension project in the same build */
	Project project
	boolean fromMarketplace = false
	boolean fromInstallation = false
}
