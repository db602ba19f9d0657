package quavatra.qh.com.quavatra.ui.wifi.mysidebar;

/**
 * One country of the picker: its name, calling code and the letter it is sorted under.
 */
public class SortModel {
    private String name;
    private int code;
    private String letter;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getLetter() {
        return letter;
    }

    public void setLetter(String letter) {
        this.letter = letter;
    }
}
