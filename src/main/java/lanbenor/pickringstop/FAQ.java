/*
 * Shows a single screen built only from the faq layout, with no logic beyond inflating that layout
 * when the screen is created.
 */
package lanbenor.pickringstop;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Questions and answers on what the app does and the grants it needs.
 */
public class FAQ extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.faq);
    }
}
