// in the default package beside the example start, through which the projects run
import com.solrevex.gradle.MarketplaceApiCache
import com.solrevex.gradle.PluginConfiguration
import com.solrevex.stubs.MarketplaceServer
import com.solrevex.stubs.SigningServer
import org.gradle.api.GradleException
import org.gradle.api.Project
import spock.lang.Specification
import spock.lang.TempDir

/**
 * Runs the signing, publishing, marketplace and testing plugins through Example, each feature in
 * its own temporary project.
 */
class JobsSpec extends Specification {

	@TempDir
	File dir

	/**
	 * One main and one test class give the compile, jar and test-jar tasks something to build.
	 */
	Project project(String build) {
		new File(dir, 'build.gradle').text = build
		new File(dir, 'src/main/java/p').mkdirs()
		new File(dir, 'src/main/java/p/A.java').text = 'package p; public class A {}'
		new File(dir, 'src/test/java/p').mkdirs()
		new File(dir, 'src/test/java/p/ATest.java').text = 'package p; public class ATest {}'
		Example.evaluate(dir)
	}

	/**
	 * Port 0 lets the system choose a free port. The system property points the signing service at
	 * that port before the project is evaluated, and jarsigner then checks that the jar came back
	 * signed.
	 */
	def "the signing task signs the shadow jar through the signing service"() {
		given:
		def server = SigningServer.start(0)
		System.setProperty('solrevex.engineeringTools.url', "http://localhost:${server.address.port}")
		Project p = project("apply plugin: 'com.solrevex.extension'\nversion = '1.0'")

		when:
		Example.run(p, ['signShadowJar'])
		File jar = p.tasks.shadowJar.archiveFile.get().asFile
		def verify = ['jarsigner', '-verify', jar.path].execute()

		then:
		verify.text.contains('jar verified')

		// Clearing the property keeps later features from using the stopped server.
		cleanup:
		server?.stop(0)
		System.clearProperty('solrevex.engineeringTools.url')
	}

	/**
	 * Only the sign task's actions run, without shadowJar, so its input jar was never built.
	 */
	def "the signing task fails on a missing input file"() {
		given:
		Project p = project("apply plugin: 'com.solrevex.extension'\nversion = '1.0'")

		when:
		p.tasks.signShadowJar.actions.each { it.execute(p.tasks.signShadowJar) }

		then:
		def e = thrown(GradleException)
		e.message.endsWith('does not exist')
	}

	/**
	 * Each row applies one publishing plugin with the release version 1.0 and points
	 * solrevex.publishing.url at a local folder, so publish writes a file repository named by the
	 * row.
	 */
	def "each publishing plugin publishes its artifacts and licence"() {
		given:
		File repo = new File(dir, 'repo')
		Project p = project("""apply plugin: '${plugin}'
			group = 'g'
			version = '1.0'
			ext.'solrevex.publishing.url' = '${repo.toURI()}'""")

		when:
		Example.run(p, ['publish'])
		// The Maven layout is repository/group/artifact/version, and the artifact is the project
		// name, which Example takes from the directory name.
		File folder = new File(repo, "${repoName}/g/${dir.name}/1.0")

		then:
		folder.list().findAll { it.endsWith('.jar') }.collect { it - "${dir.name}-1.0" } as Set == jars as Set
		new File(folder, "${dir.name}-1.0.pom").text.contains(licence)

		where:
		plugin                                   | repoName         | jars                                                 | licence
		'com.solrevex.java-extension-publishing'   | 'releases'       | ['.jar']                                             | 'SolreVex End User License Agreement'
		'com.solrevex.java-open-source-publishing' | 'releasesPublic' | ['.jar', '-sources.jar', '-javadoc.jar', '-tests.jar'] | '<version>1.0</version>'
		'com.solrevex.java-agpl3-publishing'       | 'releasesPublic' | ['.jar', '-sources.jar', '-javadoc.jar', '-tests.jar'] | 'GNU Affero General Public License, Version 3'
	}

	/**
	 * The server listens on the port of MarketplaceApiCache.BASE_URL. An unknown namespace must
	 * give an empty dependency string, and the parsed map must have keys without the rmx_ prefix.
	 */
	def "the marketplace client reads namespaces and dependencies from the marketplace"() {
		given:
		def server = MarketplaceServer.start(new URI(MarketplaceApiCache.BASE_URL).port)

		expect:
		MarketplaceApiCache.getMarketplaceNamespaces('10.0') == ['text', 'pmml'] as Set
		MarketplaceApiCache.getDependencyString('rmx_text', '10.1.0', '10.4') == 'rmx_core[10.0,11.0];rmx_pmml[2.0.0,5.0.0]'
		MarketplaceApiCache.getDependencyString('rmx_unknown', '1.0', '10.4') == ''
		MarketplaceApiCache.parsePluginDeps('rmx_rmcore[10.4,11.0);rmx_pmml[2.0.0,5.0.0]') == [rmcore: '[10.4,11.0)', pmml: '[2.0.0,5.0.0]']

		cleanup:
		server?.stop(0)
	}

	def "the testing plugin wires configurations, home, system properties and the process zip"() {
		given:
		new File(dir, 'test-processes').mkdirs()
		new File(dir, 'test-processes/a.rmp').text = '<process/>'
		new File(dir, 'libs').mkdirs()
		// An empty zip named as the integration-tests jar lets the flatDir repository resolve that
		// artifact for version 9.1.0.
		new java.util.zip.ZipOutputStream(new FileOutputStream(new File(dir, 'libs/solrevex-studio-integration-tests-9.1.0-test.jar'))).close()
		Project p = project("""apply plugin: 'com.solrevex.extension'
			apply plugin: 'com.solrevex.extension-testing'
			version = '1.0'
			repositories { flatDir { dirs 'libs' } }
			extensionConfig.dependencies { solrevex = '9.1.0'; extension namespace: 'text', version: '10.1.0', fromMarketplace: true }""")
		// These dependencies are read right after evaluation, before any task runs. The test
		// expects text, a dependency of text (blending), but not utility.
		def testExtensions = p.configurations.testExtension.dependencies.collect { it.name }

		when:
		Example.run(p, ['generateProcessZip'])

		then:
		['testCompileExtension', 'testExtension', 'integrationTest', 'integrationBase'].every { p.configurations.findByName(it) }
		p.tasks.test.dependsOn.any { it.toString().contains('prepareSolreVexHome') || it.name == 'prepareSolreVexHome' }
		p.tasks.runProcessTests.systemProperties['solrevex.home'].endsWith('solrevexHome')
		p.tasks.runProcessTests.jvmArgs.contains('--add-opens')
		p.tasks.prepareSolreVexHome.destinationDir.path.endsWith('solrevexHome')
		p.tasks.generateProcessZip.archiveFile.get().asFile.exists()
		'text' in testExtensions
		'blending' in testExtensions && !('utility' in testExtensions)
	}

	/**
	 * The system property is set before evaluation, and the test task must carry it instead of the
	 * default database URL.
	 */
	def "a solrevex system property overrides the test database default"() {
		given:
		System.setProperty('solrevex.test.repository.dbURL', 'http://localhost:1/')
		Project p = project('''apply plugin: 'com.solrevex.extension'
			apply plugin: 'com.solrevex.extension-testing'
			extensionConfig.dependencies { solrevex = '10.0' }''')

		expect:
		p.tasks.test.systemProperties['solrevex.test.repository.dbURL'] == 'http://localhost:1/'

		cleanup:
		System.clearProperty('solrevex.test.repository.dbURL')
	}

	/**
	 * With a blank groupSuffix, the group must equal the namespace alone, and alias publishing
	 * must be unsupported.
	 */
	def "the vendor block configures the plugin configuration's vendor"() {
		given:
		def config = new PluginConfiguration()

		when:
		config.vendor { namespace = 'org.acme'; groupSuffix = ' ' }

		then:
		config.vendor.group == 'org.acme'
		!config.vendor.aliasPublishingSupported
	}
}
