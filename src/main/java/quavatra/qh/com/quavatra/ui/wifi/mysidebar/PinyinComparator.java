/*
 * Orders SortModel entries by their letter, placing "@" first and "#" last.
 */
package quavatra.qh.com.quavatra.ui.wifi.mysidebar;

import java.util.Comparator;

public class PinyinComparator implements Comparator<SortModel> {

    @Override
    public int compare(SortModel o1, SortModel o2) {
        // Equal letters are checked first, so two "#" entries compare equal; other letters use
        // plain string order, "A" before "B".
        if (o1.getLetter().equals(o2.getLetter())) {
            return 0;
        } else if (o1.getLetter().equals("@")
                || o2.getLetter().equals("#")) {
            return -1;
        } else if (o1.getLetter().equals("#")
                || o2.getLetter().equals("@")) {
            return 1;
        } else {
            return o1.getLetter().compareTo(o2.getLetter());
        }
    }

}
