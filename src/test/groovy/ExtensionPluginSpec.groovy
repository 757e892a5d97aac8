// in the default package beside the example start, through which the projects run

import org.codehaus.groovy.control.CompilationUnit
import org.codehaus.groovy.control.CompilerConfiguration
import org.gradle.api.GradleException
import org.gradle.api.Project
import spock.lang.Specification
import spock.lang.TempDir

/**
 * Each feature writes a build into its own temporary directory and runs the extension plugin
 * through Example's evaluate and run.
 */
class ExtensionPluginSpec extends Specification {

	@TempDir
	File dir

	/** Writes build.gradle and a source tree, then evaluates the project as the example does. */
	Project project(String build, Map<String, String> files = [:]) {
		// Example.evaluate runs build.gradle only if it exists, so it is written before
		// evaluation.
		new File(dir, 'build.gradle').text = build
		files.each { path, text ->
			File file = new File(dir, path)
			file.parentFile.mkdirs()
			file.text = text
		}
		// evaluate also fires afterEvaluate, so the plugin's deferred setup has already run on the
		// returned project.
		Example.evaluate(dir)
	}

	/**
	 * The build sets a version and one provider, p.Provider, so generateConnectionSchema has
	 * something to generate.
	 */
	static final String EXTENSION = """
		apply plugin: 'com.solrevex.extension'
		version = '1.0'
		extensionConfig { name = 'My Ext'; connectionSchemaProviders = ['p.Provider'] }
		"""

	/**
	 * The init class is present, so the reset proceeds. Every listed folder must be gone,
	 * including licenses, which was never created, while build.gradle must remain.
	 */
	def "resetExtension --noInput deletes the extension's folders"() {
		given:
		Project p = project(EXTENSION, ['src/main/java/p/PluginInitMyExt.java': 'package p; class PluginInitMyExt {}',
				'changes/a.txt': 'a', 'config/b.txt': 'b', 'test-processes/c.rmp': 'c'])

		when:
		Example.run(p, ['resetExtension', '--noInput'])

		then:
		['changes', 'config', 'licenses', 'test-processes', 'src'].every { !new File(dir, it).exists() }
		new File(dir, 'build.gradle').exists()
	}

	/**
	 * Without PluginInitMyExt.java, the task must throw and leave the existing source file in
	 * place.
	 */
	def "resetExtension refuses without the init class"() {
		given:
		Project p = project(EXTENSION, ['src/main/java/p/Other.java': 'package p; class Other {}'])

		when:
		Example.run(p, ['resetExtension', '--noInput'])

		then:
		def e = thrown(GradleException)
		e.message.contains('repository not present')
		new File(dir, 'src/main/java/p/Other.java').exists()
	}

	/**
	 * schema-old.json matches the schema- pattern and is deleted, so the directory afterwards
	 * holds only the file generated for p.Provider.
	 */
	def "generateConnectionSchema writes one schema per provider and clears old ones"() {
		given:
		Project p = project(EXTENSION, ['src/main/java/p/Provider.java': 'package p; public class Provider { String url; }',
				'src/main/resources/i18n/Provider.properties': 'name=P'])
		// The generator's location and the Groovy runtime are added as plain files, because the
		// generator's class loader has no parent and finds Groovy only through them.
		p.dependencies.add('connectionSchemaGenerator', p.files(generatorLocations()))
		File out = new File(dir, 'build/connection-schemas')
		out.mkdirs()
		new File(out, 'schema-old.json').text = '{}'

		when:
		Example.run(p, ['generateConnectionSchema'])

		then:
		out.list() as Set == ['schema-provider.json'] as Set
		new File(out, 'schema-provider.json').text.contains('"url": "String"')
	}

	/**
	 * No providers are configured, yet the stale schema is still deleted, so the output directory
	 * ends up empty.
	 */
	def "generateConnectionSchema skips without providers"() {
		given:
		Project p = project("apply plugin: 'com.solrevex.extension'")
		File out = new File(dir, 'build/connection-schemas')
		out.mkdirs()
		new File(out, 'schema-old.json').text = '{}'

		when:
		Example.run(p, ['generateConnectionSchema'])

		then:
		out.list().length == 0
	}

	/**
	 * The compiled generator has only the four-argument generate, so the five-argument call raises
	 * MissingMethodException in the task.
	 */
	def "a generator without the five-argument form fails unless the i18n check is off"() {
		given:
		File old = new File(dir, 'old-generator')
		def config = new CompilerConfiguration(targetDirectory: old)
		def unit = new CompilationUnit(config)
		unit.addSource('ConnectionSchemaGenerator.groovy', '''package com.solrevex.connection.schema.generator
			class ConnectionSchemaGenerator {
				static int generate(List names, ClassLoader loader, File out, String version) {
					new File(out, 'schema-old-form.json').text = '{}'; 1 }
			}''')
		unit.compile()
		Project p = project(EXTENSION, ['src/main/java/p/Provider.java': 'package p; public class Provider {}'])
		p.dependencies.add('connectionSchemaGenerator', p.files(old, GroovyObject.protectionDomain.codeSource.location.toURI()))

		when:
		Example.run(p, ['generateConnectionSchema'])

		then:
		def e = thrown(GradleException)
		e.message.contains('connectionSchemaVersion') && e.message.contains('doNotFailBuildOnInvalidI18n')

		// The second run executes only the task's own actions, since the classes are already
		// compiled. With the check off, the fallback writes schema-old-form.json.
		when:
		p.extensionConfig.doNotFailBuildOnInvalidI18n = true
		p.tasks.generateConnectionSchema.actions.each { it.execute(p.tasks.generateConnectionSchema) }

		then:
		new File(dir, 'build/connection-schemas/schema-old-form.json').exists()
	}

	/**
	 * Each URI is the jar or directory from which that class was loaded.
	 */
	static List<URI> generatorLocations() {
		[Class.forName('com.solrevex.connection.schema.generator.ConnectionSchemaGenerator'), GroovyObject]
				.collect { it.protectionDomain.codeSource.location.toURI() }
	}
}
