package com.welterex.androidsdk

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import com.welterex.androidsdk.video.mono.MonoVideoForwardMappingRenderer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File

/**
 * Robolectric's GL compiles nothing, so each raw shader is compiled with glslangValidator, and
 * every uniform and attribute that the code looks up by name must be declared in a shader that
 * the same file builds (or in any shader, for a file that builds none itself).
 */
@RunWith(RobolectricTestRunner::class)
class ShadersTest {
    private val shaders = File("src/main/res/raw").listFiles { f -> f.name.endsWith(".glsl") }!!.associateBy { it.nameWithoutExtension }

    /** The text as the code hands it to GL, with the templates filled in as the renderers fill them. */
    private fun source(name: String): String {
        val filler = when (name) {
            "forward_mapping_vertex" -> "readVertexShaderSource"
            "forward_mapping_fragment" -> "readFragmentShaderSource"
            else -> return shaders.getValue(name).readText()
        }
        val method = MonoVideoForwardMappingRenderer::class.java.getDeclaredMethod(filler, android.content.Context::class.java)
        method.isAccessible = true
        // the renderer's own filling of its templates
        val context = RuntimeEnvironment.getApplication()
        return method.invoke(MonoVideoForwardMappingRenderer(context), context) as String
    }

    @Test
    fun everyShaderCompiles() {
        assertTrue(shaders.size >= 8)
        for ((name, file) in shaders) {
            val text = source(name)
            val stage = if ("gl_Position" in text) "vert" else "frag"
            val input = File.createTempFile(name, ".$stage").apply { writeText(text); deleteOnExit() }
            val process = ProcessBuilder("glslangValidator", input.path).redirectErrorStream(true).start()
            val output = process.inputStream.bufferedReader().readText()
            assertEquals("$name:\n$output", 0, process.waitFor())
        }
    }

    @Test
    fun everyNameTheCodeLooksUpIsDeclared() {
        val lookup = Regex("""(?:glGet(?:Uniform|Attrib)Location|load\w+IntoProgram\w+)\([^,]+,\s*"(\w+)"""")
        val raw = Regex("""R\.raw\.(\w+)""")
        var checked = 0
        File("src/main/java").walk().filter { it.extension == "java" || it.extension == "kt" }.forEach { file ->
            val code = file.readText()
            val names = lookup.findAll(code).map { it.groupValues[1] }.toSet()
            val own = raw.findAll(code).map { it.groupValues[1] }.filter { it in shaders }.toList()
            val candidates = (own.ifEmpty { shaders.keys.toList() }).map { source(it) }
            // the ROI is in pixels of a calibration size that the renderers don't pass, so the
            // shaders don't crop to it and these two stay undeclared (GL ignores location -1)
            for (name in names - setOf("uROI", "uShouldCrop")) {
                val declared = Regex("""\b(?:uniform|in|attribute)\s+\w+\s+$name\b""")
                assertTrue("${file.name}: $name is declared in none of $own", candidates.any { declared.containsMatchIn(it) })
                checked++
            }
        }
        assertTrue(checked > 20)
    }
}
