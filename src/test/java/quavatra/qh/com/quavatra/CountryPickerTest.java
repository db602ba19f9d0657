/*
 * Exercises the country picker (ContactViewActivity) on its own and as opened from
 * ResgterActivity. rows reads the RecyclerView's attached children after a short idle, so it lists
 * what is laid out, not the whole adapter. touchLetter drives the side bar with a synthetic tap.
 * The later tests go through the register screen, pick an entry, return with back, and then check
 * the label and what the cloud received for the code request.
 */
package quavatra.qh.com.quavatra;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import quavatra.qh.com.quavatra.ui.wifi.mysidebar.ContactViewActivity;
import quavatra.qh.com.quavatra.ui.wifi.mysidebar.SideBarView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static quavatra.qh.com.quavatra.Steps.*;

/** The country / e-mail picker on the registration screen, and the code it sends with code requests. */
@RunWith(RobolectricTestRunner.class)
public class CountryPickerTest {

    private static RecyclerView list(Activity picker) {
        return picker.findViewById(R.id.recycler_view);
    }

    /** The rows shown, as "letter header|name" ("" when the row has no header). */
    private static List<String> rows(Activity picker) {
        // Lets pending layout and scroll work settle, so the attached children reflect the latest
        // filter or jump.
        Screens.idle(100);
        RecyclerView list = list(picker);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView letter = row.findViewById(R.id.tv_letter);
            // A row shows its letter only when it starts a new initial, so the rows after it under
            // the same letter add an empty header, as in "|Australia".
            rows.add((letter.getVisibility() == View.VISIBLE ? letter.getText() : "") + "|"
                    + ((TextView) row.findViewById(R.id.name)).getText());
        }
        return rows;
    }

    private static void touchLetter(Activity picker, String letter) {
        SideBarView bar = picker.findViewById(R.id.view_sidebar);
        // The bar is taken to split its height evenly over these 27 entries; a letter missing from
        // the string gives -1 and a y above the bar.
        int index = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#".indexOf(letter);
        // Aims at the middle of the letter's slot: for "S" the index is 18, so y = height * 18.5 /
        // 27.
        float y = bar.getHeight() * (index + 0.5f) / 27;
        long now = SystemClock.uptimeMillis();
        // Down, then up, at the same point and time, with x fixed at 5 px inside the bar's left
        // edge.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5, y, 0));
    }

    @Test
    public void countriesUnderLetterHeadersWithSideBarAndSearch() {
        Activity picker = open(ContactViewActivity.class);
        TextView header = picker.findViewById(R.id.ll_top_title).findViewById(R.id.tv_letter);
        assertEquals(List.of("A|Argentina", "|Australia", "B|Brazil", "C|Canada"), rows(picker));
        assertEquals("A", header.getText().toString());

        touchLetter(picker, "S");
        assertEquals(List.of("S|Saudi Arabia", "|Singapore", "|South Africa", "|South Korea", "|Spain"), rows(picker));
        assertEquals("S", header.getText().toString());

        type(picker, R.id.ed_search, "ind");
        assertEquals(List.of("I|India", "|Indonesia"), rows(picker));
        type(picker, R.id.ed_search, "");
        // The full adapter count is checked because rows() only sees the children that are laid
        // out.
        assertEquals(34, list(picker).getAdapter().getItemCount());
    }

    @Test
    public void pickedCountryIsShownAndSentWithTheCodeRequest() {
        ActivityController<ResgterActivity> screen = screen(ResgterActivity.class);
        assertEquals("China", text(screen.get(), R.id.tv_country));
        tap(screen.get(), R.id.rel_country);
        Activity picker = next(ContactViewActivity.class);
        type(picker, R.id.ed_search, "united k");
        assertEquals(List.of("U|United Kingdom"), rows(picker));
        assertTrue(list(picker).getChildAt(0).performClick());
        assertTrue(picker.isFinishing());

        Activity register = back(screen);
        assertEquals("United Kingdom", text(register, R.id.tv_country));
        type(register, R.id.ed_login_phone, "7700900123");
        tap(register, R.id.btn_getCode);
        assertTrue(text(next(CodeActivity.class), R.id.tv_num).contains("United Kingdom 7700900123"));
        // The cloud's last sendMessage form carries the picked country's calling code in its id
        // field, which is 44 for United Kingdom.
        assertEquals("44", cloud.lastForm("SSM/message/sendMessage").get("id"));
    }

    @Test
    public void emailChoiceIsShownAndSendsNoCodeToANumber() {
        ActivityController<ResgterActivity> screen = screen(ResgterActivity.class);
        tap(screen.get(), R.id.rel_country);
        tap(next(ContactViewActivity.class), R.id.tv_email);
        Activity register = back(screen);
        assertEquals(str(R.string.em), text(register, R.id.tv_country));
        type(register, R.id.ed_login_phone, "13800004001");
        tap(register, R.id.btn_getCode);
        // With e-mail chosen, a phone number only yields the mail-failed toast, and the cloud
        // records no code for that number.
        toast(R.string.mail_failed_to_send);
        assertNull(cloud.lastCode("13800004001"));
    }
}
