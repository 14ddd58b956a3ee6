/*
 * Turns a SOAP request/response exchange into a PNG image and attaches it to the current
 * Thucydides test step as a screenshot. processPicture drives the flow: it creates two temp files,
 * appends the request block and then the response block as text to the XML file, reads that file
 * back line by line and deletes it, then draws the lines onto the image file. The image is then
 * registered through the Photographer, ScreenshotProcessor and current TestStep, reached partly by
 * reflection. Failures in writing, drawing or attaching are logged as warnings, while temp-file
 * creation and reading can still throw.
 */
package io.veldatix.satisfy.steps.bdd;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.xml.soap.MimeHeader;
import javax.xml.soap.MimeHeaders;
import javax.xml.soap.SOAPMessage;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

import net.thucydides.core.guice.Injectors;
import net.thucydides.core.model.TestStep;
import net.thucydides.core.screenshots.Photographer;
import net.thucydides.core.screenshots.QueuedScreenshot;
import net.thucydides.core.screenshots.ScreenshotAndHtmlSource;
import net.thucydides.core.screenshots.ScreenshotProcessor;
import net.thucydides.core.steps.BaseStepListener;
import net.thucydides.core.steps.StepEventBus;
import net.thucydides.core.webdriver.Configuration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoapImage {

    /**
     * Each block in the text file starts with one of these labels on its own line, and the drawing
     * code turns the paint blue at the first line equal to RESPONSE_TEXT.
     */
    public static final String REQUEST_TEXT = "REQUEST";
    public static final String RESPONSE_TEXT = "RESPONSE";
    private static final Logger LOGGER = LoggerFactory.getLogger(SoapImage.class);
    /**
     * Both file fields can be set through the setters, but processPicture replaces them with fresh
     * temp files before use.
     */
    private File soapFileImage;
    private String webServicesEndpointUrl;
    private SOAPMessage request;
    private SOAPMessage response;
    private File soapFileXmlData;

    public SoapImage(String webServicesEndpointUrl, SOAPMessage request, SOAPMessage response) {
        this.webServicesEndpointUrl = webServicesEndpointUrl;
        this.request = request;
        this.response = response;
    }

    /**
     * With this constructor the endpoint and messages stay null, so processPicture writes
     * "WebServicesEndpointUrl = null" and each writeData call then fails on getMimeHeaders, which
     * is caught and logged.
     */
    public SoapImage() {
    }

    public void setSoapFileXmlData(File soapFileXmlData)
    {
        this.soapFileXmlData = soapFileXmlData;
    }
    public void setSoapFileImage(File soapFileImage)
    {
        this.soapFileImage = soapFileImage;
    }

    /**
     * Order matters: the XML file must exist before the writes append to it, and it is deleted
     * only after its lines are in memory. The image temp file is kept because it becomes the
     * source of the queued screenshot.
     */
    public void processPicture() throws IOException {
        initializeFiles();
        writeSoapToFile(webServicesEndpointUrl, request, response);
        ArrayList<String> stringLines = readFileByLine(soapFileXmlData);
        soapFileXmlData.delete();
        takePicture(stringLines, soapFileImage);
    }

    /**
     * Lines come back without terminators, and an empty file yields an empty list. FileReader
     * decodes with the platform default charset.
     */
    public ArrayList<String> readFileByLine(File soapFileXmlData) throws IOException {
        String currentLine = null;
        FileReader reader = new FileReader(soapFileXmlData);
        BufferedReader bufferedReader = new BufferedReader(reader);

        ArrayList<String> strings = new ArrayList<String>();
        try {
            while ((currentLine = bufferedReader.readLine()) != null) {
                strings.add(currentLine);
            }
        } finally {
            bufferedReader.close();
        }
        return strings;
    }

    private void initializeFiles() throws IOException {
        soapFileXmlData = File.createTempFile("SoapMsg" + System.nanoTime(), ".xml");
        soapFileImage = File.createTempFile("SoapImg" + System.nanoTime(), ".png");
    }

    /**
     * Both writes share one try, so an exception thrown by the request write skips the response
     * block.
     */
    private void writeSoapToFile(String webServicesEndpointUrl, SOAPMessage req, SOAPMessage resp) throws IOException {
        String endPointUrlparam = "WebServicesEndpointUrl = " + webServicesEndpointUrl;

        try {
            writeData(REQUEST_TEXT, req, endPointUrlparam, soapFileXmlData);
            writeData(RESPONSE_TEXT, resp, endPointUrlparam, soapFileXmlData);
        } catch (Exception ex) {
            LOGGER.warn("Error when writing information to writeSoapToFile " + ex.getMessage());

        }
    }

    /**
     * The file is opened in append mode so the response block follows the request block. Each
     * block is laid out as the label, the endpoint line, one "name = value" line per MIME header
     * (a header SOAPAction with value x gives "SOAPAction = x"), and then the indented envelope
     * XML.
     */
    private void writeData(String action, SOAPMessage soapMessage, String endPointUrlparam, File soapFileXmlData) throws IOException {
        FileWriter fw = null;
        BufferedWriter bw = null;

        try {
            fw = new FileWriter(soapFileXmlData, true);
            bw = new BufferedWriter(fw);

            bw.write(action);
            bw.newLine();
            bw.write(endPointUrlparam);
            bw.newLine();
            MimeHeaders mimeHeaders = soapMessage.getMimeHeaders();
            Iterator<MimeHeader> allHeaders = mimeHeaders.getAllHeaders();
            while (allHeaders.hasNext()) {
                MimeHeader next = allHeaders.next();
                String paramHeader = next.getName() + " = " + next.getValue();
                bw.write(paramHeader);
                bw.newLine();
            }
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            // This property key is read by the JDK's built-in Xalan-based transformer and sets a
            // two-space indent; INDENT alone does not fix the indent width.
            transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");

            Source source = soapMessage.getSOAPPart().getContent();
            ByteArrayOutputStream streamOut = new ByteArrayOutputStream();
            StreamResult result = new StreamResult(streamOut);
            transformer.transform(source, result);
            // The bytes are decoded with the platform default charset.
            String strMessage = streamOut.toString();

            bw.write(strMessage);
            bw.newLine();
        } catch (Exception ex) {
            LOGGER.warn("Exception when write data into file" + ex.getMessage());
        } finally {
            // Closing the BufferedWriter flushes it and also closes the wrapped FileWriter.
            if (bw != null)
                bw.close();
        }
    }

    private void takePicture(ArrayList<String> soapStrings, File soapFileImage) {
        try {
            final Configuration configuration = Injectors.getInjector().getInstance(Configuration.class);
            final ScreenshotProcessor screenshotProcessor = Injectors.getInjector().getInstance(ScreenshotProcessor.class);
            BaseStepListener baseStepListener = null;

            createScreenshotSoapMsg(soapStrings, soapFileImage);
            StepEventBus eventBus = StepEventBus.getEventBus();

            // Non-public Thucydides methods are reached through reflection
            Method baseStepListenerMethod = getMethodByName(eventBus.getClass(), "getBaseStepListener");
            // If no matching method is found, getMethodByName returns null and invoke throws a
            // NullPointerException, which the catch below logs.
            baseStepListener = (BaseStepListener) baseStepListenerMethod.invoke(eventBus);

            Photographer photographer = baseStepListener.getPhotographer();
            Method digestScreenshotNameForMethod = getMethodByName(photographer.getClass(), "getDigestScreenshotNameFor");
            // The digest name is derived from the image file, and targetScreenshot maps that name
            // to the destination File, which is paired with the temp image for the processor.
            String storedFilename = (String) digestScreenshotNameForMethod.invoke(photographer, soapFileImage);
            Method targetScreenshotMethod = getMethodByName(photographer.getClass(), "targetScreenshot");
            File savedScreenshot = (File) targetScreenshotMethod.invoke(photographer, storedFilename);

            screenshotProcessor.queueScreenshot(new QueuedScreenshot(soapFileImage, savedScreenshot));

            Method getCurrentStepMethod = getMethodByName(baseStepListener.getClass(), "getCurrentStep");
            TestStep testStep = (TestStep) getCurrentStepMethod.invoke(baseStepListener);

            // The screenshot is attached with an empty-path File as its HTML source.
            testStep.addScreenshot(new ScreenshotAndHtmlSource(savedScreenshot, new File("")));

        } catch (Exception ex) {
            LOGGER.warn("Take picture can't create " + ex.getMessage());
        }
    }

    public void createScreenshotSoapMsg(ArrayList<String> strings, File file) {
        final String fileType = "PNG";

        try {
            // The canvas size is fixed, so text past the edges is clipped. With an ascent of 15
            // px, baselines fall at 25, 40, … and the last line that fits is the 59th, at 895,
            // since 10 + 15 × 59 = 895 ≤ 900.
            int width = 1600;
            int height = 900;

            // ARGB gives a transparent background, because only the text is painted.
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D graphics = image.createGraphics();

            Font font = new Font("TimesRoman", Font.BOLD, 16);
            graphics.setFont(font);
            FontMetrics fontMetrics = graphics.getFontMetrics();
            int stringHeight = fontMetrics.getAscent();
            graphics.setPaint(Color.BLACK);

            int startHeight = 10;
            int startWidth = 0;

            for (String stringLine : strings) {
                if (stringLine.equals(RESPONSE_TEXT)) {
                    graphics.setPaint(Color.BLUE);
                }
                // The pre-increment moves the baseline down by the font ascent before each draw.
                // No descent or leading is added, so lines sit tightly stacked.
                graphics.drawString(stringLine, startWidth, startHeight += stringHeight);
            }
            graphics.dispose();
            ImageIO.write(image, fileType, file);
        } catch (IOException ex) {
            LOGGER.warn("Failure take custom screenshot" + ex.getMessage());
        }
    }

    // Returns the last declared method whose name contains methodName, made accessible
    private Method getMethodByName(Class clazz, String methodName) {
        // getDeclaredMethods leaves out inherited methods and returns them in no set order, so
        // when several names contain methodName, which one is picked is not fixed. The method
        // returns null if none match.
        Method[] methods = clazz.getDeclaredMethods();
        Method result = null;
        for (final Method method : methods) {
            if (method.getName().contains(methodName)) {
                method.setAccessible(true);
                result = method;
            }
        }
        return result;
    }
}
