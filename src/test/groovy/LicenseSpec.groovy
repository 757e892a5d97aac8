// in the default package beside the example start, through which the projects run
import org.gradle.api.GradleException
import org.gradle.api.Project
import spock.lang.Specification
import spock.lang.TempDir

class LicenseSpec extends Specification {

	@TempDir
	File dir

	Project project(String build) {
		// The script always applies the java and license plugins before the given configuration,
		// and each call overwrites the previous build.gradle in the directory.
		new File(dir, 'build.gradle').text = "apply plugin: 'java'\napply plugin: 'com.solrevex.license'\n" + build
		Example.evaluate(dir)
	}

	/** A local Maven repository with the artifact g:<name>:1.0 under the licence, if any. */
	void publish(String name, String licence) {
		File folder = new File(dir, "repo/g/${name}/1.0")
		folder.mkdirs()
		// An empty zip is enough to give the artifact a jar file for the dependency to resolve to.
		new java.util.zip.ZipOutputStream(new FileOutputStream(new File(folder, "${name}-1.0.jar"))).close()
		// A null or empty licence leaves out the licenses element, so the POM declares no licence
		// at all.
		new File(folder, "${name}-1.0.pom").text = """<project><modelVersion>4.0.0</modelVersion>
			<groupId>g</groupId><artifactId>${name}</artifactId><version>1.0</version>
			${licence ? "<licenses><license><name>${licence}</name></license></licenses>" : ''}</project>"""
	}

	/**
	 * Only a GradleException counts as a failed task; any other exception still fails the test.
	 */
	static boolean runs(Project p, String task) {
		try {
			Example.run(p, [task])
			return true
		} catch (GradleException ignored) {
			return false
		}
	}

	def "the header check reports a file without the header and passes with it"() {
		given:
		new File(dir, 'HEADER').text = 'Copyright SolreVex'
		File source = new File(dir, 'src/main/java/p/A.java')
		source.parentFile.mkdirs()
		source.text = 'package p; class A {}'
		Project p = project("codeQuality { headerCheck = true; headerFile = 'HEADER' }")

		when:
		Example.run(p, ['licenseMain'])

		then:
		thrown(GradleException)

		when:
		source.text = '/*\n * Copyright SolreVex\n */\npackage p; class A {}'
		// The project is evaluated again from the same build text, now that the source starts with
		// the HEADER text inside a comment block.
		Example.run(project("codeQuality { headerCheck = true; headerFile = 'HEADER' }"), ['licenseMain'])

		then:
		noExceptionThrown()
	}

	def "the third-party check passes a licensed dependency and fails an unlicensed or excluded one"() {
		given:
		publish('good', 'Apache License, Version 2.0')
		publish('bad', licence)
		// The repository URL is the file URI of the repo folder that publish fills, and the task's
		// excludedLicenses is set to GPL.
		Project p = project("""repositories { maven { url = '${new File(dir, 'repo').toURI()}' } }
			dependencies { implementation 'g:good:1.0'; implementation 'g:bad:1.0' }
			codeQuality { thirdPartyLicenseCheck = true; excludedThirdPartyLicenses = ${excluded} }
			tasks.withType(com.solrevex.gradle.license.CheckThirdPartyLicenses).configureEach { excludedLicenses = ['GPL'] }""")

		expect:
		passes == runs(p, 'checkThirdPartyLicenses')

		where:
		licence | excluded    | passes
		'MIT'   | "[]"        | true
		// For example, bad without a licence and nothing excluded fails, while the last row
		// excludes g:bad and passes.
		null    | "[]"        | false
		'GPL'   | "[]"        | false
		null    | "['g:bad']" | true
	}
}
