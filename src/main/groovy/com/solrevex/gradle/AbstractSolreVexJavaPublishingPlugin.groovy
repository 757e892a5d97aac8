/*
 * Publishes a Java project with maven-publish: the java component, and the tests, sources and
 * javadoc jars that the chosen ArtifactConfig asks for, to the releases or, for a -SNAPSHOT
 * version, the snapshots repository. Subclasses set the defaults of the publication extension.
 */
package com.solrevex.gradle

import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.publish.maven.MavenPublication
import org.gradle.api.tasks.bundling.Jar

abstract class AbstractSolreVexJavaPublishingPlugin implements Plugin<Project> {

	static final String RELEASES_REPO = 'releases'
	static final String SNAPSHOTS_REPO = 'snapshots'
	static final String PUBLIC_RELEASES_REPO = 'releasesPublic'
	static final String PUBLIC_SNAPSHOTS_REPO = 'snapshotsPublic'
	/** project or system property with the base URL of the repositories */
	static final String URL_PROPERTY = 'solrevex.publishing.url'

	abstract void configurePublicationExtensionDefaults(PublishingExtension extension)

	@Override
	void apply(Project project) {
		project.apply plugin: 'java'
		project.apply plugin: 'maven-publish'
		PublishingExtension extension = project.extensions.findByType(PublishingExtension) ?:
				project.extensions.create('publication', PublishingExtension)
		configurePublicationExtensionDefaults(extension)

		project.afterEvaluate {
			ArtifactConfig config = project.version.toString().endsWith('-SNAPSHOT') ? extension.snapshots : extension.releases
			if (config.publishSources) {
				project.java.withSourcesJar()
			}
			if (config.publishJavaDoc) {
				project.java.withJavadocJar()
			}
			def testJar = config.publishTests ? project.tasks.register('testJar', Jar) {
				archiveClassifier.set('tests')
				from project.sourceSets.test.output
			} : null
			String baseUrl = project.findProperty(URL_PROPERTY) ?: System.getProperty(URL_PROPERTY, new VendorConfiguration().nexusBaseUrl)
			project.publishing {
				publications {
					maven(MavenPublication) {
						from project.components.java
						if (testJar) {
							artifact testJar
						}
						config.artifacts.each { artifact it }
						if (extension.licenseType) {
							pom.licenses {
								license {
									name = extension.licenseType.licenseName
									url = extension.licenseType.url
								}
							}
						}
					}
				}
				repositories {
					maven {
						name = config.repo
						url = "${baseUrl}/${config.repo}"
					}
				}
			}
		}
	}
}
