package quavatra.qh.com.quavatra.data;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.widget.EditText;

/**
 * Checks of what the user types.
 */
public class StringSpecification {

    /** A mainland mobile number: 11 digits in the 13x, 14x, 15x, 17x or 18x segments. */
    public boolean isNumLegal(String num) {
        return num != null && num.matches("1[34578][0-9]{9}");
    }

    /** The newer segments 16x and 19x. */
    public boolean isNumLegal199(String num) {
        return num != null && num.matches("1[69][0-9]{9}");
    }

    /** Sets the hint of an EditText in the given text size (sp). */
    public void setEditTextHintSize(EditText editText, String hint, int size) {
        SpannableString text = new SpannableString(hint);
        text.setSpan(new AbsoluteSizeSpan(size, true), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        editText.setHint(text);
    }
}
