/*
 * The publication DSL: the artifact configs of releases and snapshots, and the licence named in
 * the published pom.
 */
package com.solrevex.gradle

class PublishingExtension {

	enum LicenseTypes {
		AGPL_V3('GNU Affero General Public License, Version 3', 'https://www.gnu.org/licenses/agpl-3.0.html'),
		RM_EULA('SolreVex End User License Agreement', 'https://www.solrevex.com/eula')

		final String licenseName
		final String url

		LicenseTypes(String licenseName, String url) {
			this.licenseName = licenseName
			this.url = url
		}
	}

	ArtifactConfig releases = new ArtifactConfig(repo: AbstractSolreVexJavaPublishingPlugin.RELEASES_REPO)
	ArtifactConfig snapshots = new ArtifactConfig(repo: AbstractSolreVexJavaPublishingPlugin.SNAPSHOTS_REPO)
	LicenseTypes licenseType

	def releases(Closure closure) {
		releases.with(closure)
	}

	def snapshots(Closure closure) {
		snapshots.with(closure)
	}
}
