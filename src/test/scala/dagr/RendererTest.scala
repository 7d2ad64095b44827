/*
 * Checks how Renderer builds record keys from key fields and stamps local times in values.
 */
package dagr

import java.time.LocalDateTime

import com.typesafe.config.ConfigFactory
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

/** How record keys and values are rendered: what the target stores and diffs on. */
class RendererTest {
  private val config = ConfigFactory.parseString("data.timezone = Europe/Riga").withFallback(ConfigFactory.load())

  @Test def keySegmentsAreEscapedAndTimesCarryZoneOffset(): Unit = {
    val renderer = new Renderer(config, Seq("id", "code", "note"), Set("note"), Nil)
    val record = renderer.renderKeyAndValue(Map("id" -> 1, "code" -> "a/b%", "note" -> null,
      "at" -> LocalDateTime.of(2024, 7, 1, 12, 0)))
    // Segments join with slashes: a slash becomes %2F, a percent sign becomes %25, and the null
    // note gives an empty last segment.
    assertEquals("1/a%2Fb%25/", record.key)
    // Riga is at UTC+3 in July.
    assertTrue(record.value.contains(""""at":"2024-07-01T12:00:00+03:00""""), record.value)
    assertThrows(classOf[RuntimeException], () => renderer.renderKeyAndValue(Map("id" -> null, "code" -> "x", "note" -> null)))
  }
}
