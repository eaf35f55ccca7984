/*
 * Loads the module from its config as the host does and drives its functions by name through
 * ModuleDefinitionData.call, checking return values and thrown messages. Each test writes a
 * 20-byte payload into container files in a temporary folder and opens them. The Double descriptor
 * that comes back is passed to the trust, manifest, read, evidence and stream functions, so
 * opening must come first in each test. The HTTP helpers exercise the stream server's URL
 * directly, including its token, Range handling and shutdown.
 */
package com.midanix.core

import android.util.Base64
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NexaCoreModuleTest {
  @get:Rule val temp = TemporaryFolder()
  private lateinit var module: ModuleDefinitionData
  /**
   * Twenty bytes, offsets 0 to 19: reading 10 from offset 18 yields 2, and bytes=-4 maps to 16-19.
   */
  private val payload = "0123456789abcdefghij".toByteArray()

  /**
   * A fresh module per test, so handles and servers from one test are not reused by another.
   */
  @Before fun load() {
    module = loadModule(RuntimeEnvironment.getApplication())
  }

  private fun container(name: String = "doc.nexa") = File(temp.root, name).apply { writeBytes(payload) }

  /**
   * The descriptor comes back as a Double: positive is a handle, -1 a missing file, -2 a content
   * URI.
   */
  private fun open(path: String) = module.call("openContainer", path, null) as Double

  private fun failure(function: String, vararg args: Any?): String {
    try {
      module.call(function, *args)
    } catch (e: Exception) {
      return e.message ?: ""
    }
    // fail throws, so the return below only satisfies the String return type.
    fail("$function did not throw")
    return ""
  }

  /**
   * The connection is opened lazily by responseCode or inputStream, so the Range header set here
   * still goes out.
   */
  private fun get(url: String, range: String? = null) = (URL(url).openConnection() as HttpURLConnection).apply {
    if (range != null) setRequestProperty("Range", range)
  }

  /**
   * Only ConnectException passes; any other exception propagates and fails the test.
   */
  private fun assertRefused(url: String) {
    try {
      get(url).responseCode
      fail("the stopped server still answers")
    } catch (e: ConnectException) {
    }
  }

  @Test fun registeredFromConfigUnderItsName() {
    assertEquals("NexaCoreModule", module.name)
  }

  @Test fun recentFilesSaveLoadAndClear() {
    val json = """[{"path":"/x/doc.nexa"}]"""
    assertEquals(true, module.call("saveRecentFiles", json))
    assertEquals(json, module.call("loadRecentFiles"))
    assertEquals(true, module.call("clearRecentFiles"))
    assertEquals("[]", module.call("loadRecentFiles"))
  }

  @Test fun openContainerFromPathsAndUris() {
    val plain = container()
    assertTrue(open(plain.path) > 0)
    val spaced = container("my doc.nexa")
    // The %20 in the file URI is decoded, so the manifest name keeps its space.
    val fromUri = open("file://" + spaced.path.replace(" ", "%20"))
    assertEquals("my doc.nexa", JSONObject(module.call("getManifest", fromUri) as String).getString("name"))
    assertEquals(-1.0, open(File(temp.root, "missing.nexa").path), 0.0)
    assertEquals(-2.0, open("content://com.example.none/doc.nexa"), 0.0)
  }

  @Test fun trustFollowsTheSidecar() {
    val bare = container("bare.nexa")
    assertEquals(1, module.call("getTrustStatus", open(bare.path)))
    val signed = container("signed.nexa")
    File(temp.root, "signed.nexa.nxcert").writeText("certificate")
    assertEquals(0, module.call("getTrustStatus", open(signed.path)))
    val sidecar = File(temp.root, "explicit.cert").apply { writeText("certificate") }
    // An explicitly named sidecar needn't follow the .nxcert naming, and it lends trust even to
    // the bare file.
    val explicit = module.call("openContainerWithSidecar", bare.path, "file://" + sidecar.path, null) as Double
    assertEquals(0, module.call("getTrustStatus", explicit))
  }

  @Test fun verifyAndManifest() {
    val descriptor = open(container().path)
    assertEquals(0, module.call("verifyContainer", descriptor))
    val manifest = JSONObject(module.call("getManifest", descriptor) as String)
    assertEquals("doc.nexa", manifest.getString("name"))
    assertEquals(payload.size, manifest.getInt("size"))
    // Descriptor 0 is never handed out and verifies as 1.
    assertEquals(1, module.call("verifyContainer", 0))
  }

  @Test fun readRangeBytesEndOfFileAndUnknownHandle() {
    val descriptor = open(container().path)
    val read = module.call("readRange", descriptor, 3, 4) as Map<*, *>
    assertEquals(0, read["status"])
    assertEquals("3456", String(Base64.decode(read["base64_data"] as String, Base64.DEFAULT)))
    val tail = module.call("readRange", descriptor, 18, 10) as Map<*, *>
    assertEquals(2, tail["actual_length"])
    val past = module.call("readRange", descriptor, 50, 10) as Map<*, *>
    assertEquals(0, past["actual_length"])
    // An unknown handle gives status -1 with eof true instead of throwing.
    val unknown = module.call("readRange", 999, 0, 4) as Map<*, *>
    assertEquals(-1, unknown["status"])
    assertEquals(true, unknown["eof"])
  }

  @Test fun releaseClosesTheHandle() {
    val descriptor = open(container().path)
    module.call("releaseContainerDescriptor", descriptor)
    // A released handle yields an empty manifest, and a second release throws.
    assertEquals("{}", module.call("getManifest", descriptor))
    assertTrue(failure("releaseContainerDescriptor", descriptor).isNotEmpty())
  }

  @Test fun evidenceAndItsRejection() {
    val file = container()
    File(temp.root, "doc.nexa.nxcert").writeText("certificate")
    val evidence = JSONObject(module.call("getEvidence", open(file.path)) as String)
    assertEquals(file.absolutePath, evidence.getString("path"))
    // "certificate" is 11 bytes, the size of the sidecar found beside doc.nexa.
    assertEquals(11, evidence.getInt("sidecar_bytes"))
    assertTrue(failure("getEvidence", 999).startsWith("ERR_EVIDENCE_BUFFER_OVERFLOW"))
  }

  @Test fun streamServerServesRangesAndRejects() {
    val descriptor = open(container().path)
    // The returned URL carries a token= query parameter; the .mp4 name gives the video/mp4 content
    // type.
    val url = module.call("startStreamServer", descriptor, payload.size, "clip.mp4") as String
    val whole = get(url)
    assertEquals(200, whole.responseCode)
    assertEquals("video/mp4", whole.contentType)
    assertEquals(String(payload), String(whole.inputStream.readBytes()))
    val part = get(url, "bytes=5-9")
    assertEquals(206, part.responseCode)
    // Inclusive range 5-9 is 5 bytes out of a total of 20.
    assertEquals("bytes 5-9/20", part.getHeaderField("Content-Range"))
    assertEquals("56789", String(part.inputStream.readBytes()))
    val tail = get(url, "bytes=-4")
    assertEquals("bytes 16-19/20", tail.getHeaderField("Content-Range"))
    assertEquals(String(payload.copyOfRange(16, 20)), String(tail.inputStream.readBytes()))
    assertEquals(403, get(url.substringBefore("token=") + "token=wrong").responseCode)
    // Start 20 equals the size, one past the last byte, so the range is unsatisfiable.
    assertEquals(416, get(url, "bytes=20-").responseCode)
    module.call("stopStreamServer", url)
    assertRefused(url)
    val byToken = module.call("startStreamServer", descriptor, payload.size, "clip.mp4") as String
    // Stopping also accepts the bare token instead of the full URL.
    module.call("stopStreamServer", byToken.substringAfter("token="))
    assertRefused(byToken)
    // Descriptor 0 cannot back a server.
    assertTrue(failure("startStreamServer", 0, 1, "clip.mp4").startsWith("NATIVE_STREAM_SERVER_FAILED"))
  }
}
