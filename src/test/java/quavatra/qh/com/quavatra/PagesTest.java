/*
 * Checks that each help, legal and set-up page opens in WebActivity or WebActivity2 at
 * Contants.URL plus a path, and that the cloud answers that URL with status 200. showsPage does
 * the shared check: it takes the viewer the previous tap started, reads the URL the shadowed
 * WebView last loaded, and fetches it over HTTP. Every test taps a link with the Steps helpers
 * before calling showsPage. A URL outside the cloud makes either viewer toast a 404 and close.
 */
package quavatra.qh.com.quavatra;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.GridView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import quavatra.qh.com.quavatra.constant.Contants;
import quavatra.qh.com.quavatra.ui.wifi.AddAPWIFIActivity;
import quavatra.qh.com.quavatra.ui.wifi.AddWIFIActivity;
import quavatra.qh.com.quavatra.ui.wifi.SetAPWIFIActivity;
import quavatra.qh.com.quavatra.ui.wifi.SetWIFIActivity;
import quavatra.qh.com.quavatra.ui.wifi.ThirdManageActivity;
import quavatra.qh.com.quavatra.ui.wifi.WebActivity;
import quavatra.qh.com.quavatra.ui.wifi.WebActivity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quavatra.qh.com.quavatra.Steps.*;

/** The help and legal pages, served by the cloud, in WebActivity and WebActivity2. */
@RunWith(RobolectricTestRunner.class)
public class PagesTest {

    /** The page viewer that opened shows the cloud's page for the path; returns the viewer. */
    private static Activity showsPage(Class<? extends Activity> viewer, String path) throws IOException {
        // The viewer is whatever the previous tap started, so showsPage only works straight after
        // that tap.
        Activity web = next(viewer);
        assertFalse(viewer.getSimpleName() + " closed", web.isFinishing());
        // Robolectric's WebView shadow records the loaded URL without fetching it, so the page is
        // fetched separately below.
        String url = shadowOf((WebView) web.findViewById(R.id.web)).getLastLoadedUrl();
        assertEquals(Contants.URL + path, url);
        HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
        // The URL is the assertion message, so a failure names the page that did not load.
        assertEquals(url, 200, page.getResponseCode());
        page.disconnect();
        return web;
    }

    @Test
    public void termsAndPrivacyFromSignInAndRegistration() throws IOException {
        // Both screens carry the same links: tv_ra2 for the service agreement and tv_ra4 for the
        // privacy policy.
        for (Class<? extends Activity> screen : List.of(LoginActivity.class, ResgterActivity.class)) {
            Activity from = open(screen);
            tap(from, R.id.tv_ra2);
            showsPage(WebActivity.class, str(R.string.serviceAgreemenPro));
            tap(from, R.id.tv_ra4);
            showsPage(WebActivity.class, str(R.string.privacyPolicyPro));
        }
    }

    @Test
    public void manualAndVoiceAssistantHelp() throws IOException {
        tap(open(UsActivity.class), R.id.rel_5);
        showsPage(WebActivity.class, str(R.string.HelpManualUrl));

        GridView assistants = open(ThirdManageActivity.class).findViewById(R.id.services1);
        int[] paths = {R.string.TamllHelpUrl, R.string.AlexaHelpUrl, R.string.GoogleHelpUrl, R.string.XiaoduHelpUrl};
        for (int i = 0; i < paths.length; i++) {
            // performItemClick needs the row's view, so the adapter builds the view for position
            // i; i is also passed as the row id.
            assistants.performItemClick(assistants.getAdapter().getView(i, null, assistants), i, i);
            showsPage(WebActivity.class, str(paths[i]));
        }
    }

    @Test
    public void setUpHelpContinuesToSetUp() throws IOException {
        tap(open(AddAPWIFIActivity.class), R.id.tv_help);
        // WebActivity2 adds a tv_openwifi button that continues to set-up and closes the help
        // page.
        Activity help = showsPage(WebActivity2.class, str(R.string.SeeHelpUrl));
        tap(help, R.id.tv_openwifi);
        started(SetAPWIFIActivity.class);
        assertTrue(help.isFinishing());

        tap(open(AddWIFIActivity.class), R.id.tv_help);
        // From AddWIFIActivity the help path is written out, and the button carries that screen's
        // own label.
        help = showsPage(WebActivity2.class, "SSM/accessDoc/easyConnectEN");
        assertEquals(str(R.string.add_wifi_device_msg1), text(help, R.id.tv_openwifi));
        tap(help, R.id.tv_openwifi);
        started(SetWIFIActivity.class);
    }

    @Test
    public void pagesOutsideTheCloudAreNotShown() {
        for (Class<? extends Activity> viewer : List.of(WebActivity.class, WebActivity2.class)) {
            // The URL's host is not Contants.URL, so neither viewer may show it.
            Activity web = Screens.open(new Intent(app(), viewer).putExtra("URL", "http://elsewhere.example/SSM/page"));
            toast("error 404");
            assertTrue(web.isFinishing());
        }
    }
}
