package quavatra.qh.com.quavatra;

import my.ui.MyActivity;

// PLACEHOLDER (issue "Music, microphone and timers"): the timer slot editor.
public class PopActivity extends MyActivity {
}
