/*
 * Supplies publishing defaults for extension projects: release and snapshot configs both skip
 * tests, sources and javadoc, and the license is the SolreVex EULA.
 */
package com.solrevex.gradle

/**
 * Configures publishing defaults for extensions: no tests, sources or javadoc, SolreVex EULA license type.
 */
class SolreVexJavaExtensionPublishingPlugin extends AbstractSolreVexJavaPublishingPlugin {

	@Override
	void configurePublicationExtensionDefaults(PublishingExtension extension) {
		extension.releases = new ArtifactConfig(publishTests: false, publishSources: false, publishJavaDoc: false, repo: RELEASES_REPO)
		// The flags match the release config; only the target repository differs.
		extension.snapshots = new ArtifactConfig(publishTests: false, publishSources: false, publishJavaDoc: false, repo: SNAPSHOTS_REPO)
		extension.licenseType = PublishingExtension.LicenseTypes.RM_EULA
	}
}
