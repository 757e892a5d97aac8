/*
 * The example start. Gradle itself can't run here, so this program does Gradle's part through
 * Gradle's own ProjectBuilder: it creates a project in the given directory, runs that
 * directory's build.gradle as a Groovy script against the project (ProjectBuilder cannot compile
 * Gradle build scripts without a Gradle installation), evaluates it and runs the actions of the named tasks, each task's
 * dependencies first. An argument starting with -- after a task name sets that option on the task
 * (e.g. resetExtension --noInput).
 *
 * Usage: Example <projectDir> [task [--option]]...
 */
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.api.tasks.compile.JavaCompile
import org.gradle.testfixtures.ProjectBuilder

import javax.tools.ToolProvider

class Example {

	static void main(String[] args) {
		int status = 1
		try {
			Project project = evaluate(new File(args[0]))
			run(project, args.drop(1) as List)
			println "Example: ran ${args.drop(1).join(' ') ?: 'no tasks'} on ${project.projectDir}"
			status = 0
		} catch (Throwable failure) {
			failure.printStackTrace()
		} finally {
			// Gradle's services keep threads alive
			System.exit(status)
		}
	}

	/** Creates the project in the directory, runs its build.gradle against it and evaluates it. */
	static Project evaluate(File dir) {
		Project project = ProjectBuilder.builder().withName(dir.canonicalFile.name).withProjectDir(dir.canonicalFile).build()
		if (project.file('build.gradle').exists()) {
			// the script body runs in a closure whose delegate is the project, as in Gradle
			new GroovyShell(Example.classLoader, new Binding(project: project))
					.evaluate("project.with {\n${project.file('build.gradle').text}\n}", 'build.gradle')
		}
		project.projectEvaluationBroadcaster.afterEvaluate(project, project.state)
		return project
	}

	/** Runs the named tasks' actions, each task's dependencies first and every task once. */
	static void run(Project project, List<String> args) {
		Set<Task> done = []
		Task last = null
		List<Task> order = []
		args.each { String arg ->
			if (arg.startsWith('--')) {
				last."${arg.substring(2)}" = true
			} else {
				last = project.tasks.getByPath(arg)
				order << last
			}
		}
		order.each { execute(it, done) }
	}

	private static void execute(Task task, Set<Task> done) {
		if (!done.add(task)) {
			return
		}
		task.taskDependencies.getDependencies(task).each { execute(it, done) }
		println "> Task ${task.path}"
		if (task instanceof JavaCompile) {
			compile(task)
		} else {
			// no history here: every run starts from nothing
			task.outputs.previousOutputFiles = task.project.files()
			// Gradle makes output directories and the folders of output files
			task.outputs.fileProperties.each { spec ->
				spec.propertyFiles.each { (spec.outputType.name() == 'DIRECTORY' ? it : it.parentFile)?.mkdirs() }
			}
			task.actions.each { it.execute(task) }
		}
	}

	/** Gradle's compile action needs its incremental-build services, so javac runs here directly. */
	private static void compile(JavaCompile task) {
		if (task.source.empty) {
			return
		}
		File out = task.destinationDirectory.get().asFile
		out.mkdirs()
		List<String> args = ['-d', out.path, '-cp', task.classpath.asPath] + task.source.files*.path
		if (ToolProvider.systemJavaCompiler.run(null, null, null, args as String[]) != 0) {
			throw new IllegalStateException("Compilation failed: ${task.path}")
		}
	}
}
