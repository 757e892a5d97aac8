/*
 * Writes open-source release and snapshot artifact configs into the publishing extension, through
 * a helper that subclasses reuse.
 */
package com.solrevex.gradle

/**
 * Configures publishing defaults for open source projects. Releases include tests, sources and javadoc; snapshots include tests and sources.
 */
class SolreVexJavaOpenSourcePublishingPlugin extends AbstractSolreVexJavaPublishingPlugin {
	@Override
	void configurePublicationExtensionDefaults(PublishingExtension extension) {
		configureOpenSourcePublicationArtifacts(extension)
	}

	/**
	 * Assigns fresh configs, replacing any release or snapshot settings made earlier.
	 */
	def configureOpenSourcePublicationArtifacts(PublishingExtension extension) {
		extension.releases = new ArtifactConfig(publishTests: true, publishSources: true, publishJavaDoc: true, repo: PUBLIC_RELEASES_REPO)
		// Unlike releases, snapshots skip javadoc and go to the public snapshots repository.
		extension.snapshots = new ArtifactConfig(publishTests: true, publishSources: true, publishJavaDoc: false, repo: PUBLIC_SNAPSHOTS_REPO)
	}
}
