/*
 * Tests a Gradle plugin by applying it by id to throwaway ProjectBuilder projects inside a JUnit
 * temporary folder. Every test starts from newProject, which can register empty named files as
 * dependencies of the 'scapegoat' configuration. Tests then inspect the plugins, extension,
 * configuration, source sets and tasks, some after evaluate. Compiler arguments are read back
 * through parameters, so assertions check the exact list the plugin leaves on the compile task.
 */
package io.mivolio.scapegoat

import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.plugins.JavaPlugin
import org.gradle.api.plugins.scala.ScalaPlugin
import org.gradle.testfixtures.ProjectBuilder
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static org.junit.Assert.*

class ScapegoatPluginTest {

    // JUnit creates this folder before each test and deletes it afterwards; project directories
    // and fake jars are all made inside it.
    @Rule
    public TemporaryFolder temp = new TemporaryFolder()

    private Project newProject(String... jarNames) {
        // The property is set JVM-wide before the project is built, and nothing here restores it.
        System.setProperty('java.version', '1.8.0_400')
        Project project = ProjectBuilder.builder().withProjectDir(temp.newFolder()).build()
        project.apply plugin: 'io.mivolio.scapegoat'
        // Each name becomes an empty file at the temp root, added as a file dependency of
        // 'scapegoat'; newProject() adds none. TemporaryFolder.newFile throws if the same name is
        // passed twice.
        jarNames.each { project.dependencies.add('scapegoat', project.files(temp.newFile(it))) }
        project
    }

    // Looks up the task by the plugin's COMPILE_NAME constant. Callers read it after evaluate so
    // the list includes the plugin's additions.
    private static List<String> parameters(Project project) {
        project.tasks[ScapegoatPlugin.COMPILE_NAME].scalaCompileOptions.additionalParameters
    }

    @Test
    void applyByIdAddsPluginsExtensionConfigurationSourceSetsAndTasks() {
        Project project = newProject()
        assertTrue(project.plugins.hasPlugin(JavaPlugin))
        assertTrue(project.plugins.hasPlugin(ScalaPlugin))
        assertTrue(project.extensions.getByName('scapegoat') instanceof ScapegoatExtension)
        assertNotNull(project.configurations.findByName('scapegoat'))
        assertTrue(project.sourceSets.scapegoat.scala.srcDirs.contains(project.file('src/main/scala')))
        assertTrue(project.sourceSets.testScapegoat.scala.srcDirs.contains(project.file('src/test/scala')))
        ['compileScapegoatScala', 'jarScapegoat', 'testScapegoat'].each { assertNotNull(project.tasks.findByName(it)) }
    }

    @Test
    void settingsReachCompileTaskInOrder() {
        Project project = newProject('scala-library.jar', 'scalac-scapegoat-plugin.jar')
        File dataDir = new File(temp.root, 'out')
        // it.dataDir is needed because a bare dataDir here would resolve to the local variable and
        // assign it to itself.
        project.scapegoat {
            it.dataDir = dataDir
            verbose = false
            consoleOutput = true
            ignoredFiles = ['a', 'b']
            reports = 'xml:html'
        }
        // This is set before evaluate; the expected list shows it survives, placed after the
        // -Xplugin entry.
        project.tasks.compileScapegoatScala.scalaCompileOptions.additionalParameters = ['-feature']
        project.evaluate()

        // Only the jar named like the plugin yields -Xplugin; scala-library.jar does not. Options
        // follow in a fixed order, and the list ['a', 'b'] is joined with ':' into 'a:b'.
        assertEquals(['-Xplugin:' + new File(temp.root, 'scalac-scapegoat-plugin.jar').absolutePath,
                      '-feature',
                      '-P:scapegoat:dataDir:' + dataDir.absolutePath,
                      '-P:scapegoat:consoleOutput:true',
                      '-P:scapegoat:verbose:false',
                      '-P:scapegoat:reports:xml:html',
                      '-P:scapegoat:ignoredFiles:a:b'], parameters(project))
        assertTrue(dataDir.isDirectory())
        def compile = project.tasks.compileScapegoatScala
        // A stale class file is planted so the next step can show that the first action clears the
        // destination directory.
        assertTrue(new File(compile.destinationDir, 'Old.class').with { parentFile.mkdirs(); createNewFile() })
        // Runs only the first action by hand, so no Scala compilation takes place.
        compile.actions[0].execute(compile)
        assertFalse(compile.destinationDir.exists())
        def outputs = compile.outputs.files.files
        // These report files are declared as task outputs even though nothing has written them.
        ['scapegoat.html', 'scapegoat.xml', 'scapegoat-scalastyle.xml'].each {
            assertTrue(outputs.contains(new File(dataDir, it)))
        }
    }

    @Test
    void jarScapegoatPacksScapegoatOutputAsArtifact() {
        Project project = newProject()
        def jar = project.tasks.jarScapegoat
        assertEquals('scapegoat', jar.classifier)
        assertTrue(jar.dependsOn.contains('scapegoatClasses'))
        // The file is created after the task is configured, which shows the jar source reads the
        // source set output lazily.
        File packed = new File(project.sourceSets.scapegoat.output.classesDir, 'A.class')
        packed.parentFile.mkdirs()
        packed.createNewFile()
        assertTrue(jar.source.files.contains(packed))
        // singleFile throws unless the configuration has exactly one artifact, so this also checks
        // that no other artifact exists.
        assertEquals(jar.archivePath, project.configurations.scapegoat.artifacts.files.singleFile)
    }

    @Test
    void testScapegoatUsesTestScapegoatSourceSet() {
        Project project = newProject()
        def task = project.tasks.testScapegoat
        def classpath = task.classpath.files
        assertEquals(project.sourceSets.testScapegoat.output.classesDir, task.testClassesDir)
        assertTrue(classpath.contains(project.sourceSets.scapegoat.output.classesDir))
        assertTrue(classpath.contains(project.sourceSets.testScapegoat.output.classesDir))
        assertFalse(classpath.contains(project.sourceSets.main.output.classesDir))
    }

    @Test
    void missingPluginJarFailsTheBuild() {
        Project project = newProject('scala-library.jar')
        try {
            project.evaluate()
            fail('expected a failure')
        } catch (Exception e) {
            Throwable cause = e
            // Walks the cause chain until it reaches a GradleException with no cause of its own,
            // so the innermost message is the one compared.
            while (!(cause instanceof GradleException) || cause.cause) cause = cause.cause
            assertEquals("Could not find a plugin jar in configuration 'scapegoat'", cause.message)
        }
    }

    @Test
    void useAntQuotesEachParameterOnce() {
        Project project = newProject('scalac-scapegoat-plugin.jar')
        project.tasks.compileScapegoatScala.scalaCompileOptions.useAnt = true
        project.tasks.compileScapegoatScala.scalaCompileOptions.additionalParameters = ['"-feature"']
        project.evaluate()

        List<String> parameters = parameters(project)
        assertEquals('"-feature"', parameters[1])
        // Every parameter, including those the plugin adds, has exactly one pair of quotes; the
        // already quoted '-feature' is not wrapped again.
        assertTrue(parameters.every { it.startsWith('"') && it.endsWith('"') && !it.startsWith('""') })
        assertFalse(parameters.any { it.contains('ignoredFiles') })
    }

    @Test
    void applyingTwiceKeepsOneExtension() {
        Project project = newProject()
        // The same extension instance must come back after a second apply by id and a direct apply
        // call.
        def extension = ScapegoatPlugin.extensionIn(project)
        project.apply plugin: 'io.mivolio.scapegoat'
        new ScapegoatPlugin().apply(project)
        assertSame(extension, ScapegoatPlugin.extensionIn(project))
    }
}
