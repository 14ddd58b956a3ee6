/*
 * Runs one Serenity step that builds a SOAP request and a response in memory and hands them, with
 * an endpoint string, to SoapImage. The test then inspects what Serenity recorded. It counts the
 * SoapMsg*.xml files in the JVM temp directory before and after the step, so that any files left
 * behind fail the test. It takes the first step of the last test outcome and expects exactly one
 * screenshot there. It polls until that PNG can be read, then checks its size and colours with
 * TextColours.
 */
package io.veldatix.satisfy.steps.bdd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.List;

import javax.imageio.ImageIO;
import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPMessage;

import net.serenitybdd.junit.runners.SerenityRunner;
import net.thucydides.core.annotations.Step;
import net.thucydides.core.annotations.Steps;
import net.thucydides.core.model.TestOutcome;
import net.thucydides.core.model.TestStep;
import net.thucydides.core.steps.StepEventBus;

import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * Example: a Serenity step that shows a SOAP exchange in the test report.
 */
@RunWith(SerenityRunner.class)
public class SoapImageExampleTest {

    public static class SoapSteps {

        @Step
        public void calls_the_weather_service(String endpoint) throws Exception {
            MessageFactory factory = MessageFactory.newInstance();
            SOAPMessage request = factory.createMessage();
            // The SOAPAction MIME header is set beside the body element, which is built in the
            // urn:weather namespace under prefix w.
            request.getMimeHeaders().addHeader("SOAPAction", "urn:GetWeather");
            request.getSOAPBody().addBodyElement(request.getSOAPPart().getEnvelope().createName("GetWeather", "w", "urn:weather"))
                    .addChildElement("City", "w").addTextNode("Oslo");
            // saveChanges updates the message with the header and body just added.
            request.saveChanges();
            SOAPMessage response = factory.createMessage();
            response.getSOAPBody().addBodyElement(response.getSOAPPart().getEnvelope().createName("GetWeatherResponse", "w", "urn:weather"))
                    .addChildElement("Forecast", "w").addTextNode("Snow");
            response.saveChanges();

            // The endpoint is only written into the picture; nothing is called.
            new SoapImage(endpoint, request, response).processPicture();
        }
    }

    @Steps
    SoapSteps soap;

    @Test
    public void attaches_the_soap_exchange_to_the_step() throws Exception {
        File tempDir = new File(System.getProperty("java.io.tmpdir"));
        FilenameFilter soapText = (dir, name) -> name.startsWith("SoapMsg") && name.endsWith(".xml");
        // This is a baseline count, so older files from other runs don't matter, and an equal
        // count afterwards means the step left none.
        int soapTextFiles = tempDir.list(soapText).length;
        soap.calls_the_weather_service("http://localhost:8080/weather");
        assertEquals("temporary SOAP text files left", soapTextFiles, tempDir.list(soapText).length);

        List<TestOutcome> outcomes = StepEventBus.getEventBus().getBaseStepListener().getTestOutcomes();
        // The last outcome belongs to this test, and its first step is the single
        // calls_the_weather_service call.
        TestStep step = outcomes.get(outcomes.size() - 1).getTestSteps().get(0);
        assertEquals(1, step.getScreenshots().size());

        // Serenity copies the PNG on its own thread: a half-copied file reads as null or fails to read.
        File stored = step.getScreenshots().get(0).getScreenshot();
        BufferedImage image = null;
        // Reading is retried up to 100 times at 100 ms intervals, about ten seconds in all.
        for (int tries = 0; tries < 100 && image == null; tries++) {
            Thread.sleep(100);
            try {
                // An empty file is skipped without reading, and a null image keeps the loop going.
                image = stored.length() > 0 ? ImageIO.read(stored) : null;
            } catch (IOException stillBeingCopied) {
            }
        }
        assertNotNull("stored screenshot " + stored, image);
        TextColours.assertRequestBlackAboveResponseBlue(image);
    }
}
