package dagr

import java.nio.file.{Files, Path}
import java.nio.file.attribute.FileTime

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import spray.json._

import scala.jdk.CollectionConverters._

/** ckan_classifiers and vzd through the connector against the open-data and target stand-ins. */
class OpenDataJobsTest {
  import FileJobsTest.{changes, current}
  import OpenDataJobsTest._
  import TestSupport._

  /**
   * Twenty-seven organizations are served in one list, and the assertion requires every one of
   * them to be stored.
   */
  @Test def ckanClassifiersJobReadsAllCkanPagesAndLvRdfLabels(): Unit = withStandIns { (dir, port) =>
    write(dir.resolve("files/api/3/action/organization_list.json"),
      (1 to 27).map(i => f"""{"id": "org$i%02d", "title": "Org $i%02d"}""").mkString("[", ",", "]"))
    // AGRI carries lv and en labels plus a notation, while ECON has only an lv label. The expected
    // results use the rdf:about URI as code and the lv label as info.
    write(dir.resolve("files/themes.rdf"),
      """<?xml version="1.0" encoding="UTF-8"?>
        |<rdf:RDF xmlns:rdf="http://www.w3.org/1999/02/22-rdf-syntax-ns#" xmlns:skos="http://www.w3.org/2004/02/skos/core#">
        |  <skos:Concept rdf:about="http://example.org/theme/AGRI">
        |    <skos:prefLabel xml:lang="lv">Lauksaimniecība</skos:prefLabel>
        |    <skos:prefLabel xml:lang="en">Agriculture</skos:prefLabel>
        |    <skos:notation>AGRI</skos:notation>
        |  </skos:Concept>
        |  <skos:Concept rdf:about="http://example.org/theme/ECON">
        |    <skos:prefLabel xml:lang="lv">Ekonomika</skos:prefLabel>
        |  </skos:Concept>
        |</rdf:RDF>
        |""".stripMargin)
    val (_, out) = runConnector(conf(port, dir.resolve("work"),
      s"""provider.client_id = test
         |datasource_type = ckan_classifiers
         |dataset_names = [ckan_organization, ckan_theme]
         |remote.ckan_classifiers.ckan.ckan_organization.url = "http://localhost:$port/files/api/3/action/organization_list"
         |remote.ckan_classifiers.rdf.ckan_theme.url = "http://localhost:$port/files/themes.rdf"
         |""".stripMargin))
    // Reduces a dataset's current values to the set of (code, info) pairs.
    def codeAndInfo(ds: String) = current(dir, ds).values.map(_.parseJson.asJsObject.fields).map(v => (v("code"), v("info"))).toSet
    assertEquals((1 to 27).map(i => (JsString(f"org$i%02d"), JsString(f"Org $i%02d"))).toSet, codeAndInfo("ckan_organization"), out)
    assertEquals(Set(JsString("http://example.org/theme/AGRI") -> JsString("Lauksaimniecība"),
      JsString("http://example.org/theme/ECON") -> JsString("Ekonomika")), codeAndInfo("ckan_theme"), out)
  }

  /**
   * The first run stores the downloaded copies and sends the addresses. The second run finds no
   * newer modification time and sends nothing. After AW_EKA changes and every file is stamped now,
   * the third run sends exactly one change (401's zip) and replaces every stored copy.
   */
  @Test def vzdJobSendsAddressesOncePerDownloadedVersion(): Unit = withStandIns { (dir, port) =>
    writeVzdFiles(dir)
    val c = vzdConf(port, dir)
    val (_, out1) = runConnector(c)
    // 299 (a DEL ciems) and 501 (a DEL flat) are not among the keys.
    assertEquals(Set("100", "200", "300", "301", "400", "401", "500"), current(dir, "vzd_address").keySet, out1)
    val sent = changes(dir, "vzd_address").size
    // A def, so each use lists the work directory again, keeping only the AW_ copies.
    def stored = Files.list(dir.resolve("work")).iterator.asScala.map(_.getFileName.toString).filter(_.startsWith("AW_")).toSet
    val firstCopies = stored
    val (_, out2) = runConnector(c)
    assertEquals(sent, changes(dir, "vzd_address").size, "nothing new to download sends nothing new\n" + out2)
    assertEquals(firstCopies, stored)
    // a new version of every file (the zip of 401 changed): stored once more, older copies deleted
    write(dir.resolve("files/vzd/AW_EKA.CSV"), Eka.replace("LV-1002", "LV-1003"))
    setModified(dir, System.currentTimeMillis)
    val (_, out3) = runConnector(c)
    assertEquals(sent + 1, changes(dir, "vzd_address").size, out3)
    assertEquals(JsString("LV-1003"), current(dir, "vzd_address")("401").parseJson.asJsObject.fields("zipCode"))
    // Eight files are served, so eight copies mean one per file, with the older version of each
    // deleted.
    assertEquals(VzdFiles.size, stored.size, stored.mkString(", "))
    assertTrue((stored & firstCopies).isEmpty, stored.mkString(", "))
  }

  /**
   * Flat 500 walks up to house 400 ("5"), street 300, pilsēta 200 and novads 100, which gives the
   * three-line address text. Street 301's parent is the deleted ciems 299.
   */
  @Test def vzdAddressWalksParentsSetsLeafFlagAndText(): Unit = withStandIns { (dir, port) =>
    writeVzdFiles(dir)
    val (_, out) = runConnector(vzdConf(port, dir))
    val adr = current(dir, "vzd_address").map { case (k, v) => k -> v.parseJson.asJsObject.fields }
    val flat = adr("500")
    assertEquals(JsString("Iela 5 - 3\nPilsēta\nNovads"), flat("address"), out)
    assertEquals(List("Novads", "0100", "Pilsēta", "Iela", "5", "LV-1001").map(JsString(_)),
      List("novName", "novAtvk", "pilName", "ielName", "nltName", "zipCode").map(flat))
    assertEquals(JsNumber("56.95"), flat("lksCoordLat"))
    assertEquals(JsTrue, flat("irAdrese"))
    // House 400 has flat 500 with EKS status, so it is not a leaf, while 401's only flat, 501, is
    // DEL.
    assertEquals(JsFalse, adr("400")("irAdrese"), "a house with an existing flat is no address")
    assertEquals(JsTrue, adr("401")("irAdrese"), "its only flat is deleted")
    assertEquals(JsString("Vecā iela"), adr("301")("address"), "walk stops at a parent that does not exist")
    assertEquals(JsArray(JsObject("adrese" -> JsString("Iela 5, Vecpilsēta"))), adr("400")("history"))
    // The dotted date of AW_DOC_NL comes back in dashed form.
    assertEquals(JsString("2020-01-15"), adr("400")("metadata").asInstanceOf[JsArray].elements.head.asJsObject.fields("datums"))
  }
}

object OpenDataJobsTest {
  import TestSupport._

  /**
   * Starts with its own header row beginning with "code", so the header-adding map of VzdFiles
   * leaves it unchanged. 401 has empty coordinates.
   */
  val Eka =
    """code;typ;statuss;a;b;vkur_cd;c;nosaukums;d;atrib;e;f;g;h;i;j;k;l;m;koord_y;koord_x
      |400;108;EKS;;;300;;5;;LV-1001;;;;;;;;;;56.95;24.10
      |401;108;EKS;;;300;;7;;LV-1002;;;;;;;;;;;
      |""".stripMargin

  /** File name -> content (`;` separated, with the columns DataFromVzd reads) of the VZD files the tests serve. */
  val VzdFiles: Map[String, String] = Map(
    "AW_NOVADS.CSV" -> "100;113;Novads;1;;;;EKS;;;;;0100;",
    "AW_PILSETA.CSV" -> "200;104;Pilsēta;100;;;;EKS;;;;;0200;",
    "AW_CIEMS.CSV" -> "299;106;Bijušais ciems;100;;;;DEL;;;;;;",
    "AW_IELA.CSV" -> "300;107;Iela;200;;;;EKS;;;;;;\n301;107;Vecā iela;299;;;;EKS;;;;;;",
    "AW_EKA.CSV" -> Eka,
    "AW_DZIV.CSV" -> "500;109;EKS;;;400;;3;;;;;;\n501;109;DEL;;;401;;4;;;;;;",
    "AW_EKA_HIS.CSV" -> "400;;;;;;Iela 5, Vecpilsēta;;;\n400;;;;;;Iela 5, Vecpilsēta;;;", // a repeated line is sent once
    "AW_DOC_NL.CSV" -> "400;108;Dome;2020.01.15;Lēmums;12;Par adresi",
  ).map { case (f, rows) => f -> (if (rows.startsWith("code")) rows else "header\n" + rows + "\n") }

  /**
   * The files are dated one hour back (3600000 ms), so a later setModified to the current time
   * gives a newer Last-Modified. The work directory must exist because the stored copies are
   * listed there.
   */
  def writeVzdFiles(dir: Path): Unit = {
    VzdFiles.foreach { case (f, text) => write(dir.resolve("files/vzd").resolve(f), text) }
    setModified(dir, System.currentTimeMillis - 3600000)
    Files.createDirectories(dir.resolve("work"))
  }

  /** Sets the modification time (the served Last-Modified) of every VZD file. */
  def setModified(dir: Path, millis: Long): Unit =
    Files.list(dir.resolve("files/vzd")).iterator.asScala.foreach(Files.setLastModifiedTime(_, FileTime.fromMillis(millis)))

  def vzdConf(port: Int, dir: Path): String = {
    def urls(names: String*) = names.map(n => s""""http://localhost:$port/files/vzd/$n"""").mkString("[", ", ", "]")
    // The metadata view has an empty table and the key code as an int, so only the source files
    // feed it.
    conf(port, dir.resolve("work"),
      s"""provider.client_id = test
         |datasource_type = vzd
         |dataset_names = [vzd_address]
         |csv.files.fields_delimiter = ";"
         |VZD.open-data.urls = ${urls("AW_NOVADS.CSV", "AW_PILSETA.CSV", "AW_CIEMS.CSV", "AW_IELA.CSV", "AW_EKA.CSV", "AW_DZIV.CSV")}
         |VZD.open-data.history-urls = ${urls("AW_EKA_HIS.CSV")}
         |VZD.open-data.metadata-urls = ${urls("AW_DOC_NL.CSV")}
         |metadata_file = "${write(dir.resolve("metadata.yaml"), "name: vzd_address\ntable:\nkey: code\nfields:\n  - code int\n")}"
         |""".stripMargin)
  }
}
