/*
 * Tests how T21XmlParser reads XML from a byte stream or a file path. A root path is set first,
 * then paths relative to it are registered, and each registration returns an index. After
 * startParsing, each root object found answers values and lists by those indexes. A document that
 * is not well-formed, a missing file, or a root that is absent gives no root objects at all.
 */
package de.torderen.xml.pullparser;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The path rules the weather screen and the font update read their XML with. */
@RunWith(RobolectricTestRunner.class)
public class T21XmlParserTest {

	/**
	 * Builds a parser over the UTF-8 bytes of the text with the root path set; callers still
	 * register paths and call startParsing themselves.
	 */
	private static T21XmlParser parser(String xml, String root) {
		T21XmlParser parser = new T21XmlParser();
		parser.setDocument(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		parser.setRootPath(root);
		return parser;
	}

	@Test
	public void readsValuesListsAttributesAndConditionsOfTheWeatherDocument() {
		T21XmlParser parser = parser("<weather><today><symbol_code>a</symbol_code><symbol_code>z</symbol_code>"
				+ "<four_days_forecast><forecast date=\"2026-12-12\"><temp_max>3</temp_max></forecast>"
				+ "<forecast date=\"2026-12-13\"><temp_max>5</temp_max></forecast></four_days_forecast></today>"
				+ "<tomorrow><symbol_code>f</symbol_code></tomorrow></weather>", "/weather");
		// The returned int is the only handle for reading this value later, through getValue on
		// the root object; the path is relative to /weather.
		int symbol = parser.addPath("/today/symbol_code", null);
		// The second argument names an attribute, so the list collects the date attribute of each
		// forecast, while the null at the next call collects element text.
		int dates = parser.addPathForValueList("/today/four_days_forecast/forecast", "date");
		int maxima = parser.addPathForValueList("/today/four_days_forecast/forecast/temp_max", null);
		// Selects the forecast whose date attribute equals 2026-12-13, then reads its /temp_max
		// child, so this gives "5" and not the first day's "3".
		int secondDay = parser.addPathCondition("/today/four_days_forecast/forecast", "date", "2026-12-13", "/temp_max", null);
		int tomorrow = parser.addPath("/tomorrow/symbol_code", null);
		parser.startParsing();

		XMLRootPathObject weather = parser.getRootObjects().get(0);
		assertEquals("only the first occurrence counts", "a", weather.getValue(symbol));
		assertEquals(Arrays.asList("2026-12-12", "2026-12-13"), weather.getListValue(dates));
		assertEquals(Arrays.asList("3", "5"), weather.getListValue(maxima));
		assertEquals("f", weather.getValue(tomorrow));
		// An index that was never handed out gives an empty string rather than an exception.
		assertEquals("", weather.getValue(9999));
		assertEquals(1, parser.getRootObjects().size());
		assertEquals("5", weather.getValue(secondDay));
	}

	@Test
	public void answersTheUpdateCheckFromTheDocumentElementAndFindsNoRootInAnotherDocument() {
		T21XmlParser update = parser("<are_there_updates>true</are_there_updates>", "/are_there_updates");
		// An empty path reads the text of the root element itself.
		int answer = update.addPath("", null);
		update.startParsing();
		assertEquals("true", update.getRootObjects().get(0).getValue(answer));

		T21XmlParser other = parser("<error>no</error>", "/weather");
		other.addPath("/today/symbol_code", null);
		other.startParsing();
		assertEquals(0, other.getRootObjects().size());
	}

	/** A document that breaks off midway, or a file that is not there, gives no results rather than some or a crash. */
	@Test
	public void brokenOrMissingDocumentGivesNoResults() {
		// The second item closes v with oops, so the document is not well-formed; the assertion
		// below expects nothing back even for the complete first item.
		T21XmlParser broken = parser("<list><item><v>1</v></item><item><v>2</oops></item></list>", "/list/item");
		broken.addPath("/v", null);
		broken.startParsing();
		assertEquals(0, broken.getRootObjects().size());

		T21XmlParser missing = new T21XmlParser();
		missing.setDocumentUrl(new File("no-such-document.xml").getAbsolutePath());
		missing.setRootPath("/list/item");
		missing.addPath("/v", null);
		missing.startParsing();
		assertEquals(0, missing.getRootObjects().size());
	}
}
