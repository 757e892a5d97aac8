/*
 * Adds process-testing support to a SolreVex extension build, but only in projects that also
 * apply SolreVexExtensionPlugin. It creates configurations for the extensions to install, a
 * runProcessTests task that runs a suite taken from the integration-tests jar, and a Sync task
 * that builds a temporary SolreVex home. Every Test task depends on that home and receives
 * shared system properties that point at it. Dependencies, the process-test classpath and the home
 * contents are filled in inside afterEvaluate, because they depend on the Studio version and
 * dependencies read from extensionConfig. Test processes under test-processes/ are zipped and
 * published only when that directory is non-empty.
 */
package com.solrevex.gradle

import com.solrevex.core.execution.AddOpens
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.tasks.Sync
import org.gradle.api.tasks.bundling.Zip
import org.gradle.api.tasks.testing.Test
import org.gradle.testing.jacoco.plugins.JacocoPlugin

class SolreVexExtensionTestingPlugin implements Plugin<Project> {

	@Override
	void apply(Project project) {
		// withType defers the setup until SolreVexExtensionPlugin is present, so the order in
		// which the two plugins are applied does not matter. Its eager form lets the setup
		// register further plugin and task callbacks, which configureEach forbids.
		project.plugins.withType(SolreVexExtensionPlugin) {
			configureProcessTestEnvironment(project)
		}
	}

	def configureProcessTestEnvironment(Project project) {
		// define some global properties
		def rmTestHome = project.layout.buildDirectory.dir('tmp/solrevexHome')
		// These are defaults only: they are added with putIfAbsent, so a value already set on a
		// Test task wins. They are inserted after the build's solrevex System properties, so
		// a System property with the same key wins over them.
		Map<String, String> testProperties = ['solrevex.test.repository.local': 'true',
											  'solrevex.test.repository.location': '//junit/',
											  'solrevex.test.repository.dbURL': 'http://203.0.113.10:8080/',
											  'solrevex.test.repository.user': 'admin',
											  'solrevex.test.repository.password': '<password>',
											  'solrevex.test.repository.exclude': '.*NOTEST.*',
											  'solrevex.test.repository.url': project.file('test-processes/').absolutePath]

		project.with {
			configurations {
				// Non-transitive, so only the listed extension jars are used. Through the two
				// extendsFrom calls these jars are both compiled against by the tests and
				// installed into the test home.
				testCompileExtension {
					description = 'Extensions that are on the test classpath and installed into SolreVex home for process testing'
					transitive = false
				}
				testImplementation.extendsFrom testCompileExtension
				testExtension {
					description = 'Extensions that will be installed into SolreVex home for process testing'
					transitive = false
				}
				testExtension.extendsFrom testCompileExtension
				// additional base for solrevex
				integrationTest
				integrationBase
			}

			// Registered here without a body so that Test tasks can depend on it now. Its contents
			// are configured in afterEvaluate.
			def prepareRMHomeTask = tasks.register('prepareSolreVexHome', Sync)
			tasks.register('runProcessTests', Test) {
				useJUnit()
				group = 'verification'
				description = 'Runs process tests'
				// Only the suite class is run. testClassesDirs is later set to the contents of the
				// integration-tests jar, where Gradle looks for it.
				include '**/TestRepositorySuite.class'
			}
			// This applies to every Test task, including the default test task and
			// runProcessTests.
			tasks.withType(Test).configureEach {
				dependsOn prepareRMHomeTask

				def currentSystemProperties = systemProperties
				// make solrevex parameters of the build available as system properties of the tests
				System.properties.each { k,v ->
					if (k instanceof String && k.contains("solrevex")) {
						currentSystemProperties.putIfAbsent(k, v)
					}
				}
				testProperties.each { k, v ->
					currentSystemProperties.putIfAbsent(k, v)
				}
				// put, unlike putIfAbsent, overrides any value a task or the build supplied.
				currentSystemProperties.put("java.awt.headless", "true")
				currentSystemProperties.put("solrevex.home", rmTestHome.get().asFile.absolutePath)

				// Add the add-opens JVM args
				jvmArgs(AddOpens.getAsArgumentList(true))

				testLogging.showStandardStreams = true
			}
			// Running test therefore also runs the process tests afterwards, even when test fails.
			tasks.named('test').configure {
				finalizedBy tasks.named('runProcessTests')
			}
			sourceSets {
				// separate source set for the test processes
				processTests {
					resources {
						srcDir 'test-processes/'
					}
				}
			}

			def generateProcessZipTask = tasks.register('generateProcessZip', Zip) {
				archiveClassifier = 'process-tests'
				from sourceSets.processTests.output
			}

			// list() gives null for a missing directory and an empty array for an empty one;
			// Groovy truth treats both as false, so nothing is published in either case.
			def testProcessDirContents = file('test-processes/').list()
			if (testProcessDirContents) {
				// configure publications only when there are test processes
				logger.info("Configuring extension test processes publication.")
				publication {
					releases {
						// The same zip is attached to both the releases and the snapshots
						// publication.
						artifact generateProcessZipTask
					}
					snapshots {
						artifact generateProcessZipTask
					}
				}
			}

			// collect code coverage of the process test execution
			plugins.withType(JacocoPlugin).configureEach {
				tasks.named('jacocoTestReport').configure {
					reports {
						xml.required = true
					}
					// Including every .exec file under build/jacoco lets coverage from
					// runProcessTests count alongside the default test task.
					executionData fileTree(layout.buildDirectory).include('jacoco/*.exec')
				}
			}

			// configure dependencies and tasks once the extension config has been evaluated
			afterEvaluate {
				dependencies {
					String rmVersion = getSolreVexVersion(project)
					final String studioGroup = 'com.solrevex.studio'
					final String rmExtGroup = 'com.solrevex.extension'
					String extClassifier = 'all'
					integrationTest group: studioGroup, name: 'solrevex-studio-integration-tests', version: rmVersion, classifier: 'test'
					integrationBase "$studioGroup:solrevex-studio-core:${rmVersion}"
					integrationBase "$studioGroup:solrevex-studio-reference-manual:${rmVersion}"
					// dependencies of the integration tests project that are required to run
					integrationBase group: rmExtGroup, name: 'remote_repository', version: "${rmVersion}", classifier: extClassifier
					integrationBase group: rmExtGroup, name: 'jdbc_connectors', version: "${rmVersion}", classifier: extClassifier

					// add core extensions as test compile extensions
					testCompileExtension group: rmExtGroup, name: 'productivity', version: "${rmVersion}", classifier: extClassifier
					testCompileExtension group: rmExtGroup, name: 'remote_repository', version: "${rmVersion}", classifier: extClassifier
					testCompileExtension group: rmExtGroup, name: 'jdbc_connectors', version: "${rmVersion}", classifier: extClassifier

					// add some more extensions to be installed for the process tests
					// the latest "test" extension up to the current version
					testExtension group: rmExtGroup, name: 'test', version: "(,${rmVersion}]", classifier: extClassifier
					testExtension group: rmExtGroup, name: 'legacy', version: "${rmVersion}", classifier: extClassifier
					testExtension group: rmExtGroup, name: 'advanced_file_connectors', version: "${rmVersion}", classifier: extClassifier
					// Each extension is requested only from the Studio version that the matching
					// check requires; for example, with 9.1.x, concurrency and blending are added
					// but utility is not.
					if (rmVersionAtLeast(rmVersion, 7, 3, 0)) {
						testExtension group: rmExtGroup, name: 'concurrency', version: "${rmVersion}", classifier: extClassifier
					}
					if (rmVersionAtLeast(rmVersion, 9, 1, 0)) {
						testExtension group: rmExtGroup, name: 'blending', version: "${rmVersion}", classifier: extClassifier
					}
					if (rmVersionAtLeast(rmVersion, 9, 2, 0)) {
						testExtension group: rmExtGroup, name: 'utility', version: "${rmVersion}", classifier: extClassifier
						testExtension group: rmExtGroup, name: 'browser', version: "${rmVersion}", classifier: extClassifier
						testExtension group: rmExtGroup, name: 'html5_charts', version: "${rmVersion}", classifier: extClassifier
					}
					if (rmVersionAtLeast(rmVersion, 10, 2, 0)) {
						testExtension group: rmExtGroup, name: 'modeling', version: "${rmVersion}", classifier: extClassifier
					}

					// When Studio is a project in the same build, its testArtifacts configuration
					// is used; otherwise the published jar with the test classifier is used.
					if (project.extensionConfig.dependencies.project) {
						testImplementation(dependencies.project(path: ':solrevex-studio-integration-tests', configuration: 'testArtifacts'))
					} else {
						testImplementation group: studioGroup, name: 'solrevex-studio-integration-tests', version: "${rmVersion}", classifier: 'test'
					}

					// add dependencies on extension processes
					extensionConfig.dependencies.extensions.each { ExtensionDependency extDep ->
						if (extDep.fromMarketplace || extDep.fromInstallation) {
							if (logger.infoEnabled) {
								logger.info("Adding SolreVex Extension as test dependency (${extDep})")
							}
							if (extDep.fromMarketplace) {
								testExtension "${SolreVexExtensionPlugin.MARKETPLACE_GROUP}:${extDep.namespace}:${extDep.version}"
							} else {
								testExtension "${SolreVexExtensionPlugin.INSTALLED_GROUP}:${extDep.namespace}:${extDep.version}:all@jar"
							}
						} else if (!extDep.project) { // only external extensions are added here
							if (logger.infoEnabled) {
								logger.info("Adding SolreVex Extension as test dependency (${extDep})")
							}
							testExtension group: extDep.group, name: SolreVexExtensionPlugin.getExtensionNamespace(extDep), version: extDep.version, classifier: extClassifier
						}
					}
				}

				tasks.named('runProcessTests').configure {
					if (extensionConfig.dependencies.project) {
						// The integration-tests jar must be built before it can be used as
						// classpath and test class source.
						dependsOn ':solrevex-studio-integration-tests:build'
						dependsOn ':solrevex-studio-integration-tests:testJar'
					}
					// singleFile fails unless integrationTest resolves to exactly one file.
					// zipTree lets Gradle scan the jar's classes for the included suite.
					classpath = files(configurations.integrationTest.singleFile) + configurations.integrationBase
					testClassesDirs = zipTree(configurations.integrationTest.singleFile)
				}

				// As a Sync task, it makes the home hold exactly what is copied here, removing
				// files left from earlier runs.
				prepareRMHomeTask.configure {
					description = 'Prepares a SolreVex Home location for extension process testing.'
					into rmTestHome
					// everything in lib/plugins, but overwrite the current jar
					into('/lib/plugins') {
						from tasks.named('shadowJar')
						from configurations.testExtension
					}
					// additional extensions
					extensionConfig.dependencies.extensions.each { extDep ->
						if (extDep.project) {
							into('/lib/plugins') {
								from extDep.project.tasks.named('shadowJar')
							}
						}
					}
					// copy configurable* resources to solrevexHome directory
					into('/') {
						from sourceSets.test.output.resourcesDir
						include '**/configurable-*.xml'
					}
					// copy the root project's gradle.properties
					if (extensionConfig.dependencies.project) {
						// The root project's gradle.properties is copied into the top of the home
						// only when Studio is part of the same build.
						from extensionConfig.dependencies.project.rootProject.file('gradle.properties')
					}

					dependsOn tasks.named('processTestResources')
				}
			}
		}
	}

	/**
	 * Returns the SolreVex Studio version provided in the extensionConfig.
	 *
	 * @param project
	 * 		which provides access to the extensionConfig
	 * @return the version this extension depends on
	 */
	static String getSolreVexVersion(Project project) {
		def deps = project.extensionConfig.dependencies
		// A Studio project in the build takes precedence over the solrevex version string.
		return deps.project ? deps.project.version : deps.solrevex
	}

	/**
	 * Check whether a SolreVex Version is bigger or equal the provided {@code major}, {@code minor} and {@code patch}
	 *
	 * @param versionStr
	 * 		current studio version
	 * @param major
	 * 		major version to compare against
	 * @param minor
	 * 		minor version to compare against
	 * @param patch
	 * 		patch version to compare against
	 * @return {@code true} iff {@code versionStr >= major.minor.patch}, {@code false} otherwise, especially, if the {@code versionStr} is not a SolreVex version
	 */
	private static boolean rmVersionAtLeast(String versionStr, int major, int minor, int patch) {
		try {
			// For example, 9.2.0-SNAPSHOT loses everything from the first hyphen, becomes [9, 2,
			// 0] and, compared with 9.1.0, returns true at the second part. A short value like 10
			// is padded to [10, 0, 0]. Parts beyond the third are ignored. A part that is not
			// numeric throws NumberFormatException, which yields false.
			def clean = versionStr.toLowerCase().replaceAll("-.*", "")
			def parts = clean.split("\\.")*.toInteger()

			while (parts.size() < 3) {
				parts << 0
			}
			// compare the version parts one by one
			def target = [major, minor, patch]
			for (int i = 0; i < 3; i++) {
				if (parts[i] != target[i]) {
					return parts[i] > target[i]
				}
			}
			return true
		} catch (NumberFormatException ignored) {
			return false
		}
	}
}
