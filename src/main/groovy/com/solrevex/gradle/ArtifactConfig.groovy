/*
 * What one publication (releases or snapshots) holds beside the jar, where it goes, and the
 * further artifacts that plugins add to it.
 */
package com.solrevex.gradle

class ArtifactConfig {
	boolean publishTests
	boolean publishSources
	boolean publishJavaDoc
	/** name of the repository under the publishing base URL */
	String repo
	/** further artifacts: anything MavenPublication.artifact accepts */
	List<Object> artifacts = []

	def artifact(Object artifact) {
		artifacts << artifact
	}
}
