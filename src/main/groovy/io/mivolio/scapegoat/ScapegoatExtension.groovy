/*
 * Sets up a separate Scapegoat build beside the normal one. The constructor applies the Java and
 * Scala plugins and creates a dependency configuration. It also creates two source sets that reuse
 * the main and test sources, a jar task whose output becomes an artifact, and a test task over
 * those sets. After the project is evaluated, a deferred action finds the analysis plugin jar and
 * adds compiler options to load it, built from this extension's fields. It also declares the
 * report files as task outputs.
 */
package io.mivolio.scapegoat

import java.util.concurrent.Callable

import org.gradle.api.Action
import org.gradle.api.GradleException
import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.plugins.JavaPlugin
import org.gradle.api.plugins.scala.ScalaPlugin
import org.gradle.api.tasks.SourceSet
import org.gradle.api.tasks.bundling.Jar
import org.gradle.api.tasks.testing.Test
import org.gradle.util.GFileUtils

class ScapegoatExtension {

    /**
     * Defaults to build/reports/scapegoat, set at the end of the constructor; the deferred action
     * creates it before compiling.
     */
    File dataDir
    boolean verbose = true
    boolean consoleOutput = false
    String reports = "all"
    List<String> ignoredFiles = []

    /**
     * Registered with afterEvaluate, so values assigned in the build script are read here rather
     * than the defaults.
     */
    private Action<Project> configureRuntimeOptions = new Action<Project>() {
        @Override
        void execute(Project project) {
            def extension = ScapegoatPlugin.extensionIn(project)
            extension.dataDir.mkdirs()
            Configuration configuration = project.configurations[ScapegoatPlugin.CONFIGURATION_NAME]

            File pluginFile = null

            try {
                // Takes the first resolved file whose name contains "plugin"; if none matches, the
                // build fails with a GradleException.
                pluginFile = configuration.filter { it.name.contains("plugin") }.iterator().next()
            } catch (NoSuchElementException ex) {
                throw new GradleException("Could not find a plugin jar in configuration '${ScapegoatPlugin.CONFIGURATION_NAME}'")
            }

            project.tasks[ScapegoatPlugin.COMPILE_NAME].configure {
                // The -Xplugin option comes first, then any existing parameters, then the -P
                // options; for example, ignoredFiles ["a","b"] adds
                // "-P:scapegoat:ignoredFiles:a:b", and an empty list adds nothing.
                List parameters = ["-Xplugin:" + pluginFile.absolutePath]
                List existingParameters = scalaCompileOptions.additionalParameters
                if (existingParameters)
                    parameters.addAll(existingParameters)
                // toString turns each GString into a plain String before it goes into the
                // parameter list.
                parameters.add("-P:scapegoat:dataDir:${extension.dataDir.absolutePath}".toString())
                parameters.add("-P:scapegoat:consoleOutput:${extension.consoleOutput}".toString())
                parameters.add("-P:scapegoat:verbose:${extension.verbose}".toString())
                parameters.add("-P:scapegoat:reports:${extension.reports}".toString())
                if (extension.ignoredFiles)
                    parameters.add("-P:scapegoat:ignoredFiles:${extension.ignoredFiles.join(":")}".toString())

                // On the Ant path each parameter is wrapped in double quotes; otherwise the class
                // output directory is deleted before the task runs, so no earlier class files
                // remain there.
                if (scalaCompileOptions.useAnt) {
                    scalaCompileOptions.additionalParameters = parameters.collect { escape(it) }
                } else {
                    doFirst {
                        GFileUtils.deleteDirectory(destinationDir)
                    }
                    scalaCompileOptions.additionalParameters = parameters
                }

                // Declaring the reports as outputs includes them in the task's up-to-date checks.
                outputs.file(new File(extension.dataDir, "scapegoat.html"))
                outputs.file(new File(extension.dataDir, "scapegoat.xml"))
                outputs.file(new File(extension.dataDir, "scapegoat-scalastyle.xml"))
            }
        }
    }

    public ScapegoatExtension(Project project) {
        project.plugins.apply(JavaPlugin.class)
        project.plugins.apply(ScalaPlugin.class)
        project.afterEvaluate(configureRuntimeOptions)

        project.configurations.create(ScapegoatPlugin.CONFIGURATION_NAME) {
            visible = false
            transitive = true
            description = 'Scapegoat dependencies'
        }

        def mainSourceSet = project.sourceSets.create('scapegoat') {
            def original = project.sourceSets.getByName(SourceSet.MAIN_SOURCE_SET_NAME)
            java.source(original.java)
            resources.source(original.resources)
            scala.source(original.scala)
            compileClasspath += original.compileClasspath + project.configurations.scapegoat
            // Replaced, not appended: the runtime path is this set's output plus the runtime
            // configuration.
            runtimeClasspath = it.output + project.configurations.runtime
        }

        def testSourceSet = project.sourceSets.create('testScapegoat') {
            def original = project.sourceSets.getByName(SourceSet.TEST_SOURCE_SET_NAME)
            java.source(original.java)
            resources.source(original.resources)
            scala.source(original.scala)
            // Tests compile against the scapegoat main output, not the normal main classes.
            compileClasspath = mainSourceSet.output + project.configurations.testCompile
            runtimeClasspath = it.output + mainSourceSet.output + project.configurations.scapegoat + project.configurations.testRuntime
        }

        project.tasks.create('jarScapegoat', Jar) {
            dependsOn 'scapegoatClasses'
            classifier = ScapegoatPlugin.CONFIGURATION_NAME
            from mainSourceSet.output
        }

        project.artifacts {
            scapegoat project.tasks.jarScapegoat
        }

        project.tasks.create(ScapegoatPlugin.TEST_NAME, Test) {
            // These Callables are evaluated only when the task reads the property, after both
            // source sets are configured.
            conventionMapping.map('testClassesDir', new Callable<Object>() {
                @Override
                Object call() throws Exception {
                    return testSourceSet.output.classesDir
                }
            })
            conventionMapping.map('classpath', new Callable<Object>() {
                @Override
                Object call() throws Exception {
                    return testSourceSet.runtimeClasspath
                }
            })
        }

        dataDir = new File(project.buildDir, "reports" + File.separatorChar + "scapegoat")
    }

    /**
     * True when the string starts and ends with the same kind of quote.
     */
    private static boolean isEscaped(String argument) {
        (argument.startsWith('"') && argument.endsWith('"')) || (argument.startsWith("'") && argument.endsWith("'"))
    }

    /**
     * For example, -Xplugin:/p.jar becomes "-Xplugin:/p.jar" with quotes; a string that is already
     * quoted is returned unchanged.
     */
    public static String escape(String argument) {
        if (isEscaped(argument))
            return argument
        return "\"${argument}\""
    }

}
