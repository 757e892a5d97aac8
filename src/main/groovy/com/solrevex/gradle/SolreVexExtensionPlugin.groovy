/*
 * The plugin for SolreVex extension projects: the extensionConfig DSL, java, Shadow and the
 * extension publishing defaults, the resetExtension and generateConnectionSchema tasks, remote
 * signing of the archives named in SigningConfiguration, and the repositories of marketplace and
 * installed extensions.
 */
package com.solrevex.gradle

import com.github.jengelman.gradle.plugins.shadow.ShadowPlugin
import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.logging.Logger
import org.gradle.api.tasks.bundling.AbstractArchiveTask

/**
 * Wires an extension project. apply creates the extensionConfig and signing extensions, applies
 * java, Shadow and the extension publishing plugin, registers the shared signing service, the
 * generator configuration and two tasks, and adds two repositories. Choices that read the DSL, the
 * generator dependency and the sign tasks, wait for afterEvaluate, when build.gradle has set them.
 */
class SolreVexExtensionPlugin implements Plugin<Project> {

	static final String MARKETPLACE_GROUP = 'com.solrevex.marketplace'
	static final String INSTALLED_GROUP = 'com.solrevex.installed'
	static final String GENERATOR_CONFIGURATION = 'connectionSchemaGenerator'

	@Override
	void apply(Project project) {
		ExtensionConfiguration config = project.extensions.create('extensionConfig', ExtensionConfiguration)
		SigningConfiguration signing = project.extensions.create('signing', SigningConfiguration)
		project.apply plugin: 'java'
		project.apply plugin: ShadowPlugin
		project.apply plugin: SolreVexJavaExtensionPublishingPlugin

		// registerIfAbsent keeps one service per build, so the first project to apply the plugin
		// sets its parameters. The base URL is the Gradle property solrevex.engineeringTools.url,
		// else the system property of that name, else it stays unset and
		// EngineeringToolsService.baseUrl throws when a signing request is made.
		def service = project.gradle.sharedServices.registerIfAbsent('engineeringToolsService', EngineeringToolsService) {
			it.parameters.baseUrl.set(project.providers.gradleProperty(EngineeringToolsService.URL_PROPERTY)
					.orElse(project.providers.systemProperty(EngineeringToolsService.URL_PROPERTY)))
		}

		def generator = project.configurations.create(GENERATOR_CONFIGURATION) {
			description = 'The connection schema generator'
		}
		project.tasks.register('resetExtension', ExtensionReset) {
			group = 'solrevex'
			description = 'Deletes the sources and resources of the extension project.'
		}
		project.tasks.register('generateConnectionSchema', GenerateConnectionSchemaTask) {
			group = 'solrevex'
			// Each input is wrapped in a provider, so it is read from extensionConfig when the
			// task runs, after build.gradle has filled it in. The flag is negated:
			// doNotFailBuildOnInvalidI18n = true gives failOnInvalidI18n false.
			providerClassNames.set(project.provider { config.connectionSchemaProviders })
			projectVersion.set(project.provider { project.version?.toString() })
			failOnInvalidI18n.set(project.provider { !config.doNotFailBuildOnInvalidI18n })
			compiledClasses.from(project.sourceSets.main.output.classesDirs)
			resourceDirs.from(project.sourceSets.main.output.resourcesDir)
			// The generator classpath is the connectionSchemaGenerator configuration. It stays
			// empty unless afterEvaluate adds the generator for connectionSchemaVersion or the
			// build adds files to it.
			generatorClasspath.from(generator)
			schemasOutputDir.set(project.layout.buildDirectory.dir('connection-schemas'))
			// The providers are loaded from the compiled classes and resources, so these must
			// exist before the task runs.
			dependsOn 'classes'
		}

		project.repositories {
			// marketplace and installed extensions are resolved from these folders
			ivy {
				name = 'solrevexInstalledExtensions'
				// Installed extensions are read from the extensions folder of solrevex.home, by
				// default .SolreVex under the user's home. With the pattern, artifact text at
				// revision 10.1.0 without a classifier resolves to text-10.1.0.jar, and no ivy.xml
				// is needed.
				url = project.file(System.getProperty('solrevex.home', "${System.getProperty('user.home')}/.SolreVex") + '/extensions')
				patternLayout { artifact '[artifact]-[revision](-[classifier]).[ext]' }
				metadataSources { artifact() }
				content { includeGroup INSTALLED_GROUP }
			}
			maven {
				name = 'solrevexMarketplace'
				url = "${MarketplaceApiCache.BASE_URL}/maven"
				// Gradle rejects plain-http repositories unless this is set, so it is set only
				// when the marketplace base URL uses http.
				allowInsecureProtocol = url.scheme == 'http'
				content { includeGroup MARKETPLACE_GROUP }
			}
		}

		project.afterEvaluate {
			// connectionSchemaVersion is only known once build.gradle has run; when it is unset,
			// nothing is added.
			if (config.connectionSchemaVersion) {
				project.dependencies.add(GENERATOR_CONFIGURATION,
						"com.solrevex.connection:connection-schema-generator:${config.connectionSchemaVersion}")
			}
			// Only names of existing archive tasks get a sign task, e.g. shadowJar gives
			// signShadowJar. Other names are skipped without an error.
			signing.signTasks.each { String name ->
				def archiveTask = project.tasks.findByName(name)
				if (archiveTask instanceof AbstractArchiveTask) {
					def signTask = project.tasks.register("sign${name.capitalize()}", RemoteSigningTask) {
						group = 'solrevex'
						inputFile.set(archiveTask.archiveFile)
						engineeringToolsService.set(service)
						usesService(service)
						dependsOn archiveTask
					}
					// finalizedBy makes every run of the archive task trigger its signing task.
					archiveTask.finalizedBy signTask
				}
			}
		}
	}

	/**
	 * The namespace of an extension dependency, for Maven its artifact name: the given namespace,
	 * else the name of its project.
	 */
	static String getExtensionNamespace(ExtensionDependency extDep) {
		// For example, namespace 'text' gives 'text', and no namespace with a project named 'core'
		// gives 'core'. With neither set, the result is null.
		return extDep.namespace ?: extDep.project?.name
	}

	/**
	 * Throws a GradleException when the extension's init class PluginInit<name> is not among the
	 * project's Java sources.
	 */
	static void checkInitClass(Project project, String resources, String name, Logger logger) {
		String initClass = "PluginInit${name}"
		// The file is searched for in any package under src/main/java, e.g. name 'MyExt' matches
		// src/main/java/p/PluginInitMyExt.java. An empty name and no match both throw.
		def found = project.fileTree('src/main/java').matching { include "**/${initClass}.java" }.files
		if (!name || !found) {
			throw new GradleException("Extension init class ${initClass} not found in src/main/java.")
		}
		// If several packages hold the class, only the first file found is logged.
		logger.info("Found extension init class ${found.first()} (resources ${resources})")
	}
}
