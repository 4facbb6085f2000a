import com.intellij.debugger.NoDataException
import com.intellij.debugger.SourcePosition
import com.intellij.openapi.module.Module
import com.intellij.openapi.vfs.VfsUtil
import com.intellij.psi.PsiFile
import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class NashornPositionManagerTest {
  private var session = NashornDebugSession("example/sample.js", 4).apply { stop() }
  private val manager get() = session.positionManager
  /**
   * The thread's outermost frame, which lies in Java code rather than in the script.
   */
  private val javaLocation get() = session.frame.thread.frames().last().location()

  @AfterTest
  fun exit() {
    session.process.vm.exit(0)
  }

  @Test
  fun breakpoint() {
    assertEquals(4, session.location.lineNumber())
    // pom.xml is built as a plain PsiFile, not a JSFile, so all three queries must throw
    // NoDataException.
    val pom = SourcePosition.createFromLine(PsiFile(VfsUtil.findFileByIoFile(File("pom.xml"), false)), 0)
    assertFailsWith<NoDataException> { manager.createPrepareRequest({ _, _ -> }, pom) }
    assertFailsWith<NoDataException> { manager.getAllClasses(pom) }
    assertFailsWith<NoDataException> { manager.locationsOfLine(session.location.declaringType(), pom) }
  }

  @Test
  fun sourcePosition() {
    val position = manager.getSourcePosition(session.location)!!
    // The VFS stub stores canonical paths, so the expected path is made canonical too.
    assertEquals(File("example/sample.js").canonicalPath to 3, position.file.virtualFile.path to position.line)
    assertFailsWith<NoDataException> { manager.getSourcePosition(javaLocation) }
  }

  @Test
  fun stackFrame() {
    val texts = mutableListOf<String>()
    // Unique object IDs differ from run to run, so "@digits" is stripped before comparing.
    session.stackFrame()!!.computeChildren { children -> children.mapTo(texts) { presentation(it).replace(Regex("@\\d+"), "") } }
    // Primitives show their lowercase ValueType name, script objects Object or Array with
    // valueInfo text, and Java objects their full class name.
    assertEquals(listOf("n: number 3", "b: boolean true", "o: Object {a: 1, s: \"t\"}", "arr: Array [1, 2, 3]",
                        "ja: int[] {int[]} length 3", "list: java.util.ArrayList {ArrayList}"), texts)
    assertEquals(null, session.stackFrame(javaLocation))
  }

  @Test
  fun condition() {
    // With b true and x = 5: "b" is YES, the number "n" is UNSURE, "x > 0" YES, "x < 0" NO, "x *
    // 2" UNSURE, the broken "x >" UNSURE, and any condition at the Java location UNSURE.
    val results = listOf("b", "n", "x > 0", "x < 0", "x * 2", "x >").map { session.condition(it) } + session.condition("x > 0", javaLocation)
    assertEquals("YES UNSURE YES NO UNSURE UNSURE UNSURE", results.joinToString(" "))
  }

  @Test
  fun evaluation() {
    val results = listOf("x * 2", "'a' + x", "x > 1").joinToString(", ") { presentation(session.stackFrame()!!.evaluator!!.evaluate(it)) }
    assertEquals("x * 2: number 10, 'a' + x: string a5, x > 1: boolean true", results)
  }

  @Test
  fun scriptRunFromModuleOutputMapsToItsSource() {
    // The session started by the initializer must end before another VM is launched.
    session.process.vm.exit(0)
    val root = createTempDirectory().toFile()
    // The same script goes to src/js and out/js under one root, with the module's source root at
    // src and its output root at out.
    val source = File("example/sample.js").copyTo(File(root, "src/js/a.js"))
    val script = File("example/sample.js").copyTo(File(root, "out/js/a.js")).path
    val roots = { path: String -> arrayOf(VfsUtil.findFileByIoFile(File(root, path), false)!!) }
    // The VM runs the out copy while the breakpoint is set in the src copy; the location must map
    // back to src.
    session = NashornDebugSession(script, 4, Module(roots(""), roots("src"), roots("out")), source.path).apply { stop() }
    assertEquals(source.canonicalPath, manager.getSourcePosition(session.location)!!.file.virtualFile.path)
  }
}
