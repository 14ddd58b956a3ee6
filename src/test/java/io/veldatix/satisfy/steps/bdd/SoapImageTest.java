/*
 * Tests SoapImage on its own. Lines are drawn into a PNG in a JUnit temporary folder and read
 * back, and text files are read line by line. Lines after a line that is exactly "RESPONSE" must
 * be blue and earlier lines black. Near misses, such as "RESPONSE 200", " RESPONSE" and
 * "response", leave every line black.
 */
package io.veldatix.satisfy.steps.bdd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SoapImageTest {

    /**
     * The folder is deleted after each test, and newFile throws if the name already exists, so
     * draw works at most once per test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private BufferedImage draw(String... lines) throws IOException {
        File png = folder.newFile("soap.png");
        // Arrays.asList gives a fixed-size list, so the lines are copied into an ArrayList before
        // being passed.
        new SoapImage().createScreenshotSoapMsg(new ArrayList<String>(Arrays.asList(lines)), png);
        return ImageIO.read(png);
    }

    @Test
    public void drawsRequestBlackAndEverythingFromResponseOnBlue() throws IOException {
        TextColours.assertRequestBlackAboveResponseBlue(draw("REQUEST", "<a/>", "RESPONSE", "<b/>"));
    }

    @Test
    public void onlyAnExactResponseLineTurnsBlue() throws IOException {
        BufferedImage image = draw("REQUEST", "RESPONSE 200", " RESPONSE", "response");

        assertNotNull(TextColours.rows(image, TextColours.BLACK));
        assertNull(TextColours.rows(image, TextColours.BLUE));
    }

    @Test
    public void readsLinesInOrderKeepingBlankOnes() throws IOException {
        File text = folder.newFile("soap.xml");
        FileWriter writer = new FileWriter(text);
        // The blank middle line must come back as "", while the trailing newline adds no extra
        // entry.
        writer.write("REQUEST\n\n<a/>\n");
        writer.close();

        assertEquals(Arrays.asList("REQUEST", "", "<a/>"), new SoapImage().readFileByLine(text));
    }

    @Test
    public void emptyFileGivesNoLinesAndMissingFileThrows() throws IOException {
        assertTrue(new SoapImage().readFileByLine(folder.newFile("empty.xml")).isEmpty());
        try {
            new SoapImage().readFileByLine(new File(folder.getRoot(), "missing.xml"));
            // This line is reached only if no exception was thrown. Any other IOException escapes
            // the test.
            throw new AssertionError("a missing file must throw");
        } catch (FileNotFoundException expected) {
        }
    }
}
