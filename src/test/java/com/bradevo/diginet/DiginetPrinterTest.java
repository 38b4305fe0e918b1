package com.bradevo.diginet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.os.Looper;
import android.webkit.JsPromptResult;
import android.webkit.WebView;

import gr.ralmeto.nanotax.NanoServiceStandIn;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Set;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.ExposedJsApi;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.CordovaInterfaceStandIn;

/**
 * The plug-in as Cordova runs it: registered by res/xml/config.xml read with ConfigXmlParser, each
 * action called as cordova.js calls it (the web view's "_cordovaNative" bridge, with the secret the
 * "gap_init:" prompt hands out), each result read from Cordova's message queue as cordova.js gets it:
 * "S01" success or "F09" error, the callback id, "s" and the text.
 */
@RunWith(RobolectricTestRunner.class)
public class DiginetPrinterTest {
    private static final String OK = "S01 DiginetPrinter1 s";
    private static final String ERROR = "F09 DiginetPrinter1 s";
    private static final String GREEK = "Απόδειξη αρ. 7\nΣύνολο: 12,50 €";

    private final Application app = RuntimeEnvironment.getApplication();
    private final File storage = Environment.getExternalStorageDirectory();
    private ExposedJsApi bridge;
    private int secret;

    @Before
    public void setUp() {
        new NanoServiceStandIn().bindTo(app);
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(app);
        CordovaWebViewImpl webView = new CordovaWebViewImpl(CordovaWebViewImpl.createEngine(app, parser.getPreferences()));
        webView.init(new CordovaInterfaceStandIn(app), parser.getPluginEntries(), parser.getPreferences());
        WebView view = (WebView) webView.getView();
        // The page's origin (Cordova 10 serves the app at https://localhost/) and bridge mode 0:
        // results wait in the queue until the page asks for them.
        JsPromptResult prompt = new JsPromptResult(result -> { });
        shadowOf(view).getWebChromeClient().onJsPrompt(view, "https://localhost/", "", "gap_init:0", prompt);
        secret = Integer.parseInt(prompt.getStringResult());
        bridge = (ExposedJsApi) shadowOf(view).getJavascriptInterface("_cordovaNative");
    }

    /** Calls the action and waits for its result: "S01 id s..." or "F09 id s...". */
    private String exec(String action, String args) throws Exception {
        String out = bridge.exec(secret, "DiginetPrinter", action, "DiginetPrinter1", args);
        for (int i = 0; (out == null || out.isEmpty()) && i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            out = bridge.retrieveJsMessages(secret, false);
        }
        return out.substring(out.indexOf(' ') + 1);
    }

    private void write(String name, String text, String charset) throws Exception {
        Files.write(new File(storage, name).toPath(), text.getBytes(Charset.forName(charset)));
    }

    @Test
    public void readFileDecodesGreekByDefaultOrTheGivenEncoding() throws Exception {
        write("a.txt", GREEK, "ISO-8859-7");
        write("u.txt", "Ευρώ ✓", "UTF-8");
        assertEquals(OK + GREEK + "\n", exec("readFile", "[\"/a.txt\", null]"));
        assertEquals(OK + "Ευρώ ✓\n", exec("readFile", "[\"/u.txt\", \"UTF-8\"]"));
        assertEquals(ERROR + "ERR; Invalid path", exec("readFile", "[\"/../x\", null]"));
    }

    @Test
    public void readDirectoryListsTheFilesOrReportsNone() throws Exception {
        write("a.txt", GREEK, "ISO-8859-7");
        write("u.txt", "x", "UTF-8");
        new File(storage, "empty").mkdir();
        String out = exec("readDirectory", "[\"/\"]");
        JSONArray names = new JSONArray(out.substring(OK.length()));
        assertEquals(2, names.length());
        assertEquals(Set.of("a.txt", "u.txt"), Set.of(names.getString(0), names.getString(1)));
        assertEquals(ERROR + "No Files", exec("readDirectory", "[\"/empty\"]"));
    }

    @Test
    public void getSignAnswersTheServicesSignatureOrItsError() throws Exception {
        assertEquals(OK + new NanoServiceStandIn().getSign("2026-12-18", "12.50"), exec("getSign", "[\"2026-12-18\", \"12.50\"]"));
        assertEquals(ERROR + "ERR;Invalid amount 12,50", exec("getSign", "[\"2026-12-18\", \"12,50\"]"));
    }

    @Test
    public void zReportAnswersTheServicesReport() throws Exception {
        exec("getSign", "[\"2026-12-18\", \"12.50\"]");
        assertEquals(OK + "Z;1;1;12.50;0", exec("zReport", "[]"));
        // Each answered call has ended its binding to the service.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void xReportSucceeds() throws Exception {
        assertEquals(OK + "OK", exec("xReport", "[]"));
        assertEquals(OK + "Z;1;0;0.00;1", exec("zReport", "[]"));
    }
}
