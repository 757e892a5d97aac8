/*
 * Adds the AGPL v3 license type on top of the inherited open-source release and snapshot artifact
 * defaults.
 */
package com.solrevex.gradle

/**
 * Open source publishing defaults with the AGPL v3 license type.
 */
class SolreVexJavaAgpl3PublishingPlugin extends SolreVexJavaOpenSourcePublishingPlugin {

	@Override
	void configurePublicationExtensionDefaults(PublishingExtension extension) {
		configureOpenSourcePublicationArtifacts(extension)
		// Set after the shared artifact setup, so only the license differs from the open-source
		// plugin.
		extension.licenseType = PublishingExtension.LicenseTypes.AGPL_V3
	}
}
