/*
 * The example start. Gradle itself can't run here, so this program does Gradle's part through
 * Gradle's own ProjectBuilder: it creates a project in the given directory, applies that
 * directory's build.gradle, evaluates it and runs the actions of the named tasks, each task's
 * dependencies first. An argument starting with -- after a task name sets that option on the task
 * (e.g. resetExtension --noInput).
 *
 * Usage: Example <projectDir> [task [--option]]...
 */
import org.gradle.api.Project
import org.gradle.api.Task
import org.gradle.testfixtures.ProjectBuilder

class Example {

	static void main(String[] args) {
		Project project = evaluate(new File(args[0]))
		run(project, args.drop(1) as List)
		println "Example: ran ${args.drop(1).join(' ') ?: 'no tasks'} on ${project.projectDir}"
	}

	/** Creates the project in the directory, applies its build.gradle and evaluates it. */
	static Project evaluate(File dir) {
		Project project = ProjectBuilder.builder().withProjectDir(dir.canonicalFile).build()
		if (project.file('build.gradle').exists()) {
			project.apply from: 'build.gradle'
		}
		project.evaluate()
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
		task.actions.each { it.execute(task) }
	}
}
